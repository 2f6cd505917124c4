package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.AcceptedQuoteInvoiceDraft
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The invoice draft of the accepted quote linked to a service, or null when the service has none.
 * A company or session switch while it loads discards the result.
 */
internal suspend fun loadAcceptedQuoteInvoice(
    session: SessionPayload,
    token: String,
    company: MutableState<Long>,
    api: DecaApiClient,
    identity: State<Triple<Long, Long, String>?>,
    service: PassengerService,
): AcceptedQuoteInvoiceDraft? {
    val companyId = company.value
    val started = identity.value
    val draft = withContext(Dispatchers.IO) {
        api.quoteForService(token, companyId, service.id)?.let { quote ->
            api.quoteInvoiceDraft(token, companyId, quote.getLong("id"), service.id)
        }
    }
    check(company.value == companyId && identity.value == started && started?.second == session.account.id) {
        "La empresa activa cambió. Vuelve a preparar la factura."
    }
    return draft
}
