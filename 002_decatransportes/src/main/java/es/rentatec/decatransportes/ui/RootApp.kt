package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import es.rentatec.decatransportes.util.ProductModule

/** Lets a screen put the previewed company's name in the window title (-Drentatec.preview). */
val LocalPreviewCompanyTitle = compositionLocalOf<(String?) -> Unit> { {} }

/**
 * The program's root: the module chooser, then the chosen module's sign-in and workspace.
 * [requestExit] closes the program once `beforeExit()` agrees; `onBlocked` reports a veto.
 */
@Composable
fun RootApp(requestExit: (beforeExit: () -> Boolean, onBlocked: (String) -> Unit) -> Unit) {
    var module by remember { mutableStateOf<ProductModule?>(null) }
    when (module) {
        null -> ModuleChooser { module = it }
        ProductModule.VIAJEROS -> ViajerosEntry(onBackToChooser = { module = null })
        ProductModule.MERCANCIAS -> MercanciasEntry(onBackToChooser = { module = null })
    }
}
