/*
 * Syncs a company's subscription and reloads the session on the IO dispatcher, then updates
 * Compose state. On success, companies keeps only the entries whose isOwner is true, the server
 * message is shown and reloadKey is bumped. On failure, an error message is shown. busy is set for
 * the whole call.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RefreshCompanySubscription(
    private val busy: MutableState<Boolean>,
    private val api: TruckApiClient,
    private val token: String,
    private val company: TruckCompanyAccess,
    private val companies: MutableState<List<TruckCompanyAccess>>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val reloadKey: MutableIntState,
) {
    suspend fun run() {
        busy.value = true
        runCatching { withContext(Dispatchers.IO) { SyncSubscriptionAndMe(api, token, company).run() } }
            .onSuccess { (msg, session) ->
                companies.value = session.companies.filter { it.isOwner }
                showMessage(message, error, msg)
                // Bumping reloadKey, for example from 3 to 4, gives a new value to anything keyed
                // on it.
                reloadKey.intValue = reloadKey.intValue + 1
            }
            .onFailure { showMessage(message, error, it.message ?: "No se pudo actualizar la suscripción.", true) }
        busy.value = false
    }
}
