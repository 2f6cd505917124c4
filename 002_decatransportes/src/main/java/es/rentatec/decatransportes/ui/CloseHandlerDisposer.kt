/*
 * Clears the desktop close handler by setting it to null when the Compose disposable effect is
 * disposed.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult
import es.rentatec.decatransportes.util.DesktopCloseCoordinator

class CloseHandlerDisposer : DisposableEffectResult {
    override fun dispose() {
        DesktopCloseCoordinator.setHandler(null)
    }
}
