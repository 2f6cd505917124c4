/*
 * Produces a DecaDocument by one of two API calls, chosen by whether a prepared credit document is
 * pending.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument

internal suspend fun submitOrCreateDocument(
    api: DecaApiClient,
    token: String,
    pending: PendingCreditDocument?,
    creditDocumentJournal: CreditDocumentJournal,
    request: CreateDocumentRequest,
    notify: Boolean
): DecaDocument {
    // Pending: submit it with the journal, ignoring request and notify. Null: create a document
    // from request and notify.
    return if (pending != null) {
        api.submitCreditDocument(token, pending, creditDocumentJournal)
    } else {
        api.createDocument(token, request, notify)
    }
}
