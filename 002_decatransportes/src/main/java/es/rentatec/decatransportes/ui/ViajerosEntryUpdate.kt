package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the update on the IO dispatcher, keeping blocking calls off the caller's thread.
 */
internal suspend fun updateViajeroEntry(
    apiClient: DecaApiClient,
    old: String,
    update: suspend (DecaApiClient, String) -> Unit,
) {
    // Failures other than cancellation are swallowed; the outcome is not reported back.
    runCatching {
        withContext(Dispatchers.IO) {
            update(apiClient, old)
        }
    }.onFailure { if (it is CancellationException) throw it }
}
