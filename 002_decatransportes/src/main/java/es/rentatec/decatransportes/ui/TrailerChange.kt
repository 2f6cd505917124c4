/*
 * Toggles a trailer's active state on the IO dispatcher through toggleTrailerActive, keeps the
 * shared busy flag true while the call runs, and reports the result through the message and error
 * states; a success also increments reloadKey.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckTrailer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cambia el remolque en el hilo IO, marca `busy` mientras corre, muestra el resultado y fuerza la
 * recarga si tiene éxito.
 */
internal class TrailerChange(
    private val busy: MutableState<Boolean>,
    private val api: TruckApiClient,
    private val token: String,
    private val company: TruckCompanyAccess,
    private val trailer: TruckTrailer,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val reloadKey: MutableIntState
) {
    suspend fun run() {
        busy.value = true
        // runCatching turns any thrown exception into a shown error, with a fixed fallback text
        // when the exception carries no message.
        runCatching { withContext(Dispatchers.IO) { toggleTrailerActive(api, token, company, trailer) } }
            .onSuccess { showMessage(message, error, it.message); reloadKey.intValue++ }
            .onFailure { showMessage(message, error, it.message ?: "No se pudo cambiar el remolque.", true) }
        // Because runCatching does not rethrow, this line runs after both success and failure, so
        // busy never stays true.
        busy.value = false
    }
}
