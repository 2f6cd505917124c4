/*
 * Lets the user pick a new logo, uploads it, and passes the server's reply to branding state,
 * running both the pick and the upload on the IO dispatcher. Any exception other than cancellation
 * becomes a message in failureState.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun replaceServiceBrandingLogo(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    brandingState: MutableState<JSONObject>,
    failureState: MutableState<String>,
    loadingState: MutableState<Boolean>,
) {
    try {
        // A null pick returns early without setting any failure, and the finally block still
        // clears loading.
        val selected = withContext(Dispatchers.IO) { pickServiceLogo() } ?: return
        val response = withContext(Dispatchers.IO) {
            saveServiceBrandingLogo(selected, api, token, companyId)
        }
        acceptServiceBrandingResponse(companyId, brandingState, response)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        failureState.value = error.message ?: "No se pudo guardar el logo."
    } finally {
        loadingState.value = false
    }
}
