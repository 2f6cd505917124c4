/*
 * Clears a company's branding through clearServiceBranding on the IO dispatcher and reports the
 * outcome through Compose state. A successful response goes to acceptServiceBrandingResponse; a
 * failure puts an error message in failureState.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun removeServiceBrandingLogo(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    brandingState: MutableState<JSONObject>,
    failureState: MutableState<String>,
    loadingState: MutableState<Boolean>,
) {
    try {
        val response = withContext(Dispatchers.IO) {
            clearServiceBranding(api, token, companyId)
        }
        acceptServiceBrandingResponse(companyId, brandingState, response)
    } catch (error: CancellationException) {
        // Rethrows cancellation so the coroutine still cancels instead of showing it as an error.
        throw error
    } catch (error: Exception) {
        failureState.value = error.message ?: "No se pudo quitar el logo."
    } finally {
        // Runs on every exit, including failure and cancellation, so loading never stays set.
        loadingState.value = false
    }
}
