/*
 * Submits a pending credit document through the API client, handing over the token and the journal
 * as well.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument

/**
 * A null result comes straight from submitCreditDocument.
 */
internal fun sendCreditDocument(
    api: DecaApiClient,
    token: String,
    p: PendingCreditDocument,
    journal: CreditDocumentJournal
): DecaDocument? = api.submitCreditDocument(token, p, journal)
