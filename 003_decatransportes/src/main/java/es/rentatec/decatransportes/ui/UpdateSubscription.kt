/*
 * Runs a subscription update for one company and writes the result into the caller's Compose
 * state. busy is set before the IO call and cleared after either outcome; only success replaces
 * the companies, shows the returned text and bumps the reload key, while failure shows its message
 * or a fallback as an error.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Refreshes the subscription off the main thread, keeps only owned companies and bumps the reload key.
internal suspend fun updateSubscription(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    companies: MutableState<List<TruckCompanyAccess>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    reloadKey: MutableIntState
) { busy.value = true; val result = runCatching { withContext(Dispatchers.IO) { updateSubscriptionRequest(api, token, company) } }; result.onSuccess { updated -> companies.value = updated.second.companies.filter { it.isOwner }; showMessage(message, error, updated.first, false); reloadKey.intValue++ }.onFailure { showMessage(message, error, it.message ?: "No se pudo actualizar la suscripción.", true) }; busy.value = false }

/**
 * Returns SyncSubscriptionAndMe's result as is: first is the text to show, second the refreshed
 * session.
 */
private suspend fun updateSubscriptionRequest(api: TruckApiClient, token: String, company: TruckCompanyAccess): Pair<String, TruckSession> = SyncSubscriptionAndMe(api, token, company).run()
