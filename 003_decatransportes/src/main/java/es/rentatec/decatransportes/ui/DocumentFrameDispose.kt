/*
 * Builds the DisposableEffect result for a document frame; disposing sets the
 * DesktopCloseCoordinator handler to null.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult
import es.rentatec.decatransportes.util.DesktopCloseCoordinator

fun declareDocumentFrameDispose(): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            DesktopCloseCoordinator.setHandler(null)
        }
    }

}
