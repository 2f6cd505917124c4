/*
 * Wraps loadAcceptedQuoteInvoice so a caller can fetch an accepted quote's invoice draft by
 * passing only the PassengerService, with the other inputs captured once at construction.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload

internal class AcceptedQuoteInvoiceLoader(
    private val initialSession: SessionPayload,
    private val token: String,
    private val companyId: MutableState<Long>,
    private val api: DecaApiClient,
    private val currentQuoteIdentity: State<Triple<Long, Long, String>>
) {
    /**
     * Returns null whenever loadAcceptedQuoteInvoice does; companyId and currentQuoteIdentity go
     * in as state holders, not values, so each call can read them as they are at that moment.
     */
    suspend operator fun invoke(service: PassengerService): AcceptedQuoteInvoiceDraft? = loadAcceptedQuoteInvoice(initialSession, token, companyId, api, currentQuoteIdentity, service)
}
