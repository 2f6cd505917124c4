/*
 * Generates a driver access on an IO thread while busy is set, then opens the returned invite link
 * on the desktop when one is present and shows the result message; any thrown error is shown, with
 * a fallback text.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckDriver
import es.rentatec.decatransportes.util.DesktopFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateAccessCoroutine(
    busy: MutableState<Boolean>,
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    driver: TruckDriver,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    busy.value = true
    runCatching {
        withContext(Dispatchers.IO) {
            generateAccessCall(api, token, company, driver)
        }
    }
        .onSuccess {
        it.inviteUrl?.let(DesktopFiles::openUrl)
        showMessage(message, error, it.message)
    }
        .onFailure { showMessage(message, error, it.message ?: "No se pudo generar el acceso.", err = true) }
    // Reached after either branch, so busy is cleared on both success and failure.
    busy.value = false
}
