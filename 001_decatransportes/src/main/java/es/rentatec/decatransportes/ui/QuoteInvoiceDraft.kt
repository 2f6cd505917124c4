/*
 * Loads the invoice draft for an accepted quote by passing every argument straight to
 * loadAcceptedQuoteInvoice.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload

/**
 * The nullable draft comes back unchanged, and this wrapper adds no checks of its own.
 */
private suspend fun quoteInvoiceDraft(
    initialSession: SessionPayload,
    token: String,
    companyIdState: MutableState<Long>,
    api: DecaApiClient,
    quoteIdentityState: State<Triple<Long, Long, String>>,
    service: PassengerService
): AcceptedQuoteInvoiceDraft? = loadAcceptedQuoteInvoice(initialSession, token, companyIdState, api, quoteIdentityState, service)
