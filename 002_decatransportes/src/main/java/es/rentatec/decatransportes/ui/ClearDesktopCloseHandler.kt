/*
 * Clears the desktop close handler, by passing null to DesktopCloseCoordinator.setHandler, when
 * its Compose disposable effect ends.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult
import es.rentatec.decatransportes.util.DesktopCloseCoordinator

class ClearDesktopCloseHandler : DisposableEffectResult {
    override fun dispose() {
        DesktopCloseCoordinator.setHandler(null)
    }
}
