/*
 * Loads the journal entry recorded for one invoice, looked up by account, company and the
 * invoice's id, as a suspend call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.VerifactuOperationJournal

internal suspend fun loadVerifactuJournalEntry(
    journal: VerifactuOperationJournal,
    accountId: Long,
    companyId: Long,
    invoice: PassengerInvoice,
) = journal.load(accountId, companyId, invoice.id)
