/*
 * Reads back the journal's pending workshop request for one account and company; the result may be
 * null.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.WorkshopPendingRequest
import es.rentatec.decatransportes.util.WorkshopRequestJournal

internal suspend fun loadJournal(
    journal: WorkshopRequestJournal,
    accountId: Long,
    companyId: Long
): WorkshopPendingRequest? = journal.load(accountId, companyId)
