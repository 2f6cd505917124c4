/*
 * Forwards token, account, request, notify flag and journal unchanged to
 * DecaApiClient.prepareCreditDocument and returns its non-null PendingCreditDocument; any
 * exception from that call propagates to the caller.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument

internal suspend fun prepareCreditDocumentFor(
    api: DecaApiClient,
    token: String,
    accountId: Long,
    request: CreateDocumentRequest,
    notify: Boolean,
    creditDocumentJournal: CreditDocumentJournal
): PendingCreditDocument {
    return api.prepareCreditDocument(token, accountId, request, notify, creditDocumentJournal)
}
