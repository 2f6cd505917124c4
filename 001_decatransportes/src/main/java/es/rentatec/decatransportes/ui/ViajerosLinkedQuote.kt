/*
 * Decides, for one passenger service, whether to open an existing linked quote or build a local
 * quote preview. Services not yet in QUOTE status are looked up through the API on the IO
 * dispatcher, and a returned quote JSON is handed to the independent quotes screen. Otherwise the
 * preview state is filled from the ops data, a copy of the billing profile and a matching client.
 * The identity captured at the start is checked against the current one after the lookup and again
 * in finally, so stale results are never applied.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun openLinkedQuote(
    service: PassengerService,
    identity: Triple<Long, Long, String>,
    company: CompanyAccess,
    api: DecaApiClient,
    currentQuoteIdentity: () -> Triple<Long, Long, String>,
    readOpsData: () -> PassengerOpsData,
    billingProfile: State<PassengerBillingProfile>,
    billingReadyCompanyId: MutableLongState,
    setBusy: (Boolean) -> Unit,
    setQuoteExportError: (String?) -> Unit,
    setQuoteServicesPreview: (List<PassengerService>) -> Unit,
    setQuoteProfilePreview: (PassengerBillingProfile) -> Unit,
    setQuoteProfileReadyPreview: (Boolean) -> Unit,
    setQuoteCustomerPreview: (PassengerClient?) -> Unit,
    setQuotePreview: (PassengerService?) -> Unit,
    setIndependentQuoteToOpen: (JSONObject?) -> Unit,
    setScreen: (String) -> Unit,
    showMessage: (String, Boolean) -> Unit
) {
    try {
        // A service already in QUOTE status skips the network lookup and goes straight to the
        // preview branch.
        val linkedQuote = if (service.status == PassengerServiceStatus.QUOTE) {
            null
        } else {
            withContext(Dispatchers.IO) {
                quoteLinkedService(api, identity, service)
            }
        }
        // The identity may change during the suspension. Throwing here lands in the generic catch,
        // which shows this text, so no screen change or preview is applied for the old identity.
        if (identity != currentQuoteIdentity()) {
            throw IllegalStateException("La empresa activa cambió.")
        }
        if (linkedQuote != null) {
            setIndependentQuoteToOpen(linkedQuote)
            setScreen("independent_quotes")
        } else {
            setQuoteExportError(null)
            setQuoteServicesPreview(readOpsData().services.toList())
            // La vista previa trabaja sobre copias del perfil y del servicio.
            setQuoteProfilePreview(billingProfile.value.copy())
            // The profile counts as ready only when the recorded ready company id equals this
            // company's id.
            setQuoteProfileReadyPreview(billingReadyCompanyId.longValue == company.companyId)
            // The client id is used only when it is positive. Otherwise the lookup falls back to a
            // case-insensitive tax id match, and a blank tax id gives null. For example, clientId
            // 0 with tax id "b123" matches a client whose tax id is "B123".
            setQuoteCustomerPreview(
                readOpsData().clients.firstOrNull {
                    it.id == service.clientId && service.clientId > 0L
                } ?: if (service.clientTaxId.isBlank()) {
                        null
                    } else {
                        readOpsData().clients.firstOrNull {
                            it.taxId.equals(service.clientTaxId, ignoreCase = true)
                        }
                    }
            )
            setQuotePreview(service.copy())
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        val detail = error.message ?: "No se pudo comprobar el presupuesto vinculado."
        showMessage(detail, true)
    } finally {
        // If the identity changed meanwhile, the busy flag is left as it is.
        if (identity == currentQuoteIdentity()) {
            setBusy(false)
        }
    }
}
