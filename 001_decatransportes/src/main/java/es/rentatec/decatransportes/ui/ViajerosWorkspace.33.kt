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
 * Returns null when the service has no quote. The company id is read once before the fetch.
 */
suspend fun loadAcceptedQuoteInvoice(
    initialSession: SessionPayload,
    token: String,
    companyIdDelegate: MutableState<Long>,
    api: DecaApiClient,
    currentQuoteIdentityDelegate: State<Triple<Long, Long, String>>,
    service: PassengerService
): AcceptedQuoteInvoiceDraft? {
    // Capturamos identidad de empresa, cuenta y sesión antes de cargar el borrador contable.
    val identity = Triple(
        companyIdDelegate.value,
        initialSession.account.id,
        token
    )
    // Las llamadas a la API se hacen en hilo IO.
    val draft = withContext(Dispatchers.IO) {
        // Obtenemos el presupuesto asociado al servicio.
        val quote = api.quoteForService(
            session = identity.third,
            companyId = identity.first,
            serviceId = service.id
        )
        if (quote != null) {
            // Cargamos el borrador de factura del presupuesto para el servicio.
            api.quoteInvoiceDraft(
                session = identity.third,
                companyId = identity.first,
                quoteId = quote.getLong("id"),
                serviceId = service.id
            )
        } else {
            // Without a quote, the draft request is skipped.
            null
        }
    }
    // Triple equality compares all three values, so a changed account or session token also
    // rejects the draft, not only a changed company. The check runs even when the draft is null.
    if (identity != currentQuoteIdentityDelegate.value) {
        // Si la identidad activa cambió mientras se preparaba, se aborta para no usar el borrador con otra empresa.
        throw IllegalStateException("La empresa activa cambió. Vuelve a preparar la factura.")
    }
    return draft
}
