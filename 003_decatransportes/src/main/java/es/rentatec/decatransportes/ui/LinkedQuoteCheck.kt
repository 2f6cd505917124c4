/*
 * Decides, for one passenger service, whether to open an already linked independent quote or to
 * build a quote preview from snapshots of the current services, matching client, billing profile
 * and the service itself. The lookup runs on the IO dispatcher. The company identity is checked
 * again afterwards, so results for a company that has since changed are dropped, and busy is
 * cleared only while that identity still matches.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus

import kotlin.Triple
import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Si el servicio tiene un presupuesto independiente vinculado lo abre; si no, prepara la vista previa
 * del presupuesto con los datos actuales del servicio, el cliente y el perfil de facturación.
 */
private suspend fun checkLinkedQuote(
    service: PassengerService,
    identity: Triple<Long, Long, String>,
    company: CompanyAccess,
    api: DecaApiClient,
    currentQuoteIdentity: () -> Triple<Long, Long, String>,
    independentQuoteToOpen: MutableState<JSONObject?>,
    screen: MutableState<String>,
    quoteExportError: MutableState<String?>,
    opsData: MutableState<PassengerOpsData>,
    quoteServicesPreview: MutableState<List<PassengerService>?>,
    billingProfile: MutableState<PassengerBillingProfile>,
    quoteProfilePreview: MutableState<PassengerBillingProfile?>,
    billingReadyCompanyId: MutableLongState,
    quoteProfileReadyPreview: MutableState<Boolean?>,
    quoteCustomerPreview: MutableState<PassengerClient?>,
    quotePreview: MutableState<PassengerService?>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>
) { try {
    // Services already in quote status skip the lookup, so they always take the preview path.
    val linked = if (service.status == PassengerServiceStatus.QUOTE) null else
        withContext(Dispatchers.IO) { linkedQuote(api, identity, service) }
    // The active company may change while the lookup is suspended; the failure raised here is
    // caught below and shown as a message.
    if (identity != currentQuoteIdentity()) error("La empresa activa cambió.")
    if (linked == null) {
        quoteExportError.value = null
        // A new list is taken so that later changes to the ops data list do not alter the preview.
        quoteServicesPreview.value = opsData.value.services.toList()
        quoteProfilePreview.value = billingProfile.value.copy()
        // This is true only when billing data was loaded for this same company; for example, ready
        // id 7 with company 9 gives false.
        quoteProfileReadyPreview.value = billingReadyCompanyId.longValue == company.companyId
        // The client is matched first by a positive id, then by a case-insensitive tax id; a zero
        // id with a blank tax id leaves the customer null.
        quoteCustomerPreview.value = opsData.value.clients.firstOrNull {
            it.id == service.clientId && service.clientId > 0L
        } ?: opsData.value.clients.firstOrNull {
            service.clientTaxId.isNotBlank() && it.taxId.equals(service.clientTaxId, true)
        }
        quotePreview.value = service.copy()
    } else {
        // Setting the quote together with the screen sends the user to the independent quotes
        // view.
        independentQuoteToOpen.value = linked
        screen.value = "independent_quotes"
    }
} catch (exception: CancellationException) { throw exception }
catch (exception: Exception) {
    // Cancellation was rethrown above, so only real failures reach this message, with a fallback
    // text when the exception has none.
    showMessage(message, error, exception.message ?: "No se pudo comprobar el presupuesto vinculado.", true)
} finally { if (identity == currentQuoteIdentity()) busy.value = false } }
