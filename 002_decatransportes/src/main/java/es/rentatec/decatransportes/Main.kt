/*
 * Starts the desktop app. It sets up fiscal test mode, sizes a maximized window from the screen's
 * usable bounds, and picks the title by mode: fiscal test, tacógrafo preview with an optional
 * company name set from inside the UI, or plain. The window hosts the themed RootApp and sends
 * both the close button and in-app exit requests through DesktopCloseCoordinator. It disposes the
 * secure browser when the window leaves composition.
 */
package es.rentatec.decatransportes

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.multiplatform.webview.util.addTempDirectoryRemovalHook
import es.rentatec.decatransportes.ui.DeCaTheme
import es.rentatec.decatransportes.ui.LocalPreviewCompanyTitle
import es.rentatec.decatransportes.ui.RootApp
import es.rentatec.decatransportes.ui.rememberRentaTecLogoPainter
import es.rentatec.decatransportes.util.DesktopCloseCoordinator
import es.rentatec.decatransportes.util.FiscalTestRuntime
import es.rentatec.decatransportes.util.SecureBrowserRuntime
import es.rentatec.decatransportes.util.SeasonalBranding
import kotlinx.coroutines.delay
import java.awt.Dimension
import java.awt.GraphicsEnvironment

fun main() {
    // Runs first, before the title and branding code below read FiscalTestRuntime.enabled.
    FiscalTestRuntime.initialize()
    val usable = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    // The value is 92% of the usable size, clamped and then taken as dp. For example, a usable
    // width of 1920 gives 1766, which is clamped to 1440.
    val initialWidth = (usable.width * 0.92).toInt().coerceIn(760, 1440).dp
    val initialHeight = (usable.height * 0.92).toInt().coerceIn(560, 900).dp
    // This is true only when the JVM property equals "true" (ignoring case), for example
    // -Drentatec.preview=true.
    val preview = java.lang.Boolean.getBoolean("rentatec.preview")
    application {
        var previewCompanyTitle by remember { mutableStateOf<String?>(null) }
        // The setter is remembered so that the lambda provided through LocalPreviewCompanyTitle
        // keeps one identity across recompositions. Each call recomposes the title.
        val updatePreviewCompanyTitle = remember { { value: String? -> previewCompanyTitle = value } }
        // Wrapping the call in remember registers the hook once, not on every recomposition.
        remember { addTempDirectoryRemovalHook() }
        val title = when {
            FiscalTestRuntime.enabled -> "RentaTec · PRUEBAS FISCALES · Sin validez tributaria"
            preview -> "RentaTec · Pruebas de tacógrafo${previewCompanyTitle?.let { " · $it" }.orEmpty()}"
            else -> "RentaTec"
        }
        val icon = rememberRentaTecLogoPainter()
        val state = rememberWindowState(
            placement = WindowPlacement.Maximized,
            width = initialWidth,
            height = initialHeight
        )
        Window(
            onCloseRequest = { DesktopCloseCoordinator.requestClose ( this@application::exitApplication) },
            state = state,
            title = title,
            icon = icon
        ) {
            LaunchedEffect(Unit) {
                // Each minimum is capped at the usable screen size, so on screens smaller than
                // 760x560 the window can still fit.
                window.minimumSize = Dimension(760.coerceAtMost(usable.width), 560.coerceAtMost(usable.height))
            }
            // Seasonal branding is refreshed periodically only outside preview and fiscal test modes.
            LaunchedEffect(preview) {
                if (preview || FiscalTestRuntime.enabled) return@LaunchedEffect
                while (true) {
                    SeasonalBranding.refreshIfDue()
                    delay(5 * 60 * 1000L)
                }
            }
            DeCaTheme {
                CompositionLocalProvider(LocalPreviewCompanyTitle provides updatePreviewCompanyTitle) {
                    // For an in-app exit, the app closes only if beforeExit returns true.
                    // onBlocked is handed to the coordinator.
                    RootApp { beforeExit, onBlocked -> DesktopCloseCoordinator.requestClose({ if (beforeExit()) this@application.exitApplication() }, onBlocked) }
                }
            }
            DisposableEffect(Unit) {
                onDispose {
                    SecureBrowserRuntime.dispose()
                }
            }
        }
    }
}
