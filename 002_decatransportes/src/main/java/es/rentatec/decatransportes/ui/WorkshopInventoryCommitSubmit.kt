/*
 * Submits a pending workshop request through the journal, which receives the API save call as its
 * sending step.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.WorkshopPendingRequest
import es.rentatec.decatransportes.model.WorkshopAcknowledgement
import es.rentatec.decatransportes.util.WorkshopRequestJournal

/**
 * The lambda sends whichever request value the journal supplies, using this call's token and
 * companyId.
 */
internal suspend fun submitWorkshopRequest(
    journal: WorkshopRequestJournal,
    accountId: Long,
    pending: WorkshopPendingRequest,
    api: DecaApiClient,
    token: String,
    companyId: Long
): WorkshopAcknowledgement = journal.submit(accountId, pending) { request ->
    api.saveWorkshop(token, companyId, request)
}
