/*
 * Submits a pending credit document through the API, passing the journal along so the API call
 * itself can reach it, and returns the resulting document.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument

internal suspend fun submitCreditDocument(
    api: DecaApiClient,
    token: String,
    pending: PendingCreditDocument,
    creditDocumentJournal: CreditDocumentJournal
): DecaDocument = api.submitCreditDocument(token, pending, creditDocumentJournal)
