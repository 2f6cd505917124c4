package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DesktopReleaseInfo
import es.rentatec.decatransportes.util.ProductModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lets a screen put the previewed company's name in the window title (-Drentatec.preview). */
val LocalPreviewCompanyTitle = compositionLocalOf<(String?) -> Unit> { {} }

/**
 * The program's root: the module chooser, then the chosen module's sign-in and workspace.
 * [requestExit] closes the program once `beforeExit()` agrees; `onBlocked` reports a veto.
 * The desktop version is checked at start (and by the Viajeros heartbeat): an update is offered
 * with its download link; a forced one cannot be dismissed, so it blocks the screen beneath until
 * the program closes.
 */
@Composable
fun RootApp(requestExit: (beforeExit: () -> Boolean, onBlocked: (String) -> Unit) -> Unit) {
    var module by remember { mutableStateOf<ProductModule?>(null) }
    var release by remember { mutableStateOf<DesktopReleaseInfo?>(null) }
    var promptDismissed by remember { mutableStateOf(false) }
    var exitBlocked by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Without an answer (offline, server error) the program starts as usual.
        release = runCatching { withContext(Dispatchers.IO) { loadDesktopVersion(DecaApiClient()) } }.getOrNull()
    }
    val level = desktopUpdateLevel(release)
    when (module) {
        null -> ModuleChooser { module = it }
        ProductModule.VIAJEROS -> ViajerosEntry(onBackToChooser = { module = null }, onRelease = { release = it })
        ProductModule.MERCANCIAS -> MercanciasEntry(onBackToChooser = { module = null })
    }
    val shown = release
    if (shown != null && (level == DesktopUpdateLevel.FORCED || (level == DesktopUpdateLevel.PROMPT && !promptDismissed))) {
        DesktopUpdatePrompt(shown, level == DesktopUpdateLevel.FORCED, exitBlocked, onDismiss = { promptDismissed = true }, onExit = { requestExit({ true }, { exitBlocked = it }) })
    }
}
