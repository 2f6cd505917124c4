/*
 * Shows the Viajeros sign-in form until a session exists, then a workspace instead. The first
 * effect restores the stored token off the main thread, and `restoring` keeps the frame busy and
 * the form hidden until it ends. The sign-in form fills the shared `token` and `session` states,
 * and logout empties them. A change of token reruns the heartbeat effect.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DesktopReleaseInfo
import es.rentatec.decatransportes.model.SessionPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Viajeros sign-in and, once signed in, the passenger workspace. At start the stored session is
 * restored silently; the heartbeat of the signed-in company hands its release info to [onRelease].
 */
@Composable
fun ViajerosEntry(onBackToChooser: () -> Unit, onRelease: (DesktopReleaseInfo) -> Unit = {}) {
    val api = remember { DecaApiClient() }
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val token = remember { mutableStateOf<String?>(null) }
    val session = remember { mutableStateOf<SessionPayload?>(null) }
    var restoring by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        restoreViajerosSession(error) { saved -> withContext(Dispatchers.IO) { fetchViajerosSession(api, saved) } }
            ?.let { token.value = it.token; session.value = it }
        restoring = false
    }
    val current = session.value
    val activeToken = token.value
    LaunchedEffect(activeToken) {
        // The heartbeat is sent only for a session whose companies include one marked as owner.
        // Other sessions skip it.
        val owner = current?.companies?.firstOrNull { it.isOwner } ?: return@LaunchedEffect
        if (activeToken == null) return@LaunchedEffect
        // A heartbeat failure is dropped, so `onRelease` is called only with a successful result.
        runCatching { withContext(Dispatchers.IO) { sendDesktopHeartbeat(api, activeToken, owner) } }.getOrNull()?.let(onRelease)
    }
    if (current != null) {
        // The trailing `Unit` makes this lambda return nothing rather than the launched Job. Both
        // states are cleared before `onBackToChooser` runs.
        val logout = { scope.launch { endViajerosSession(api, token, session); onBackToChooser() }; Unit }
        // A company on the deca_only plan has its own workspace: company, prepaid sheets and DeCa sheets.
        if (current.companies.firstOrNull()?.access?.tier == "deca_only") SoloDecaWorkspace(current, logout)
        else ViajerosWorkspace(current, onLogout = logout)
        // Returning here keeps the sign-in frame from composing under the workspace.
        return
    }
    ModuleEntryFrame(moduleLabel = "Viajeros", onBackToChooser = onBackToChooser, busy = busy.value || restoring) {
        if (!restoring) ViajerosSignInForm(api, busy, error, token, session)
    }
}
