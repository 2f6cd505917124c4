/*
 * Compose effect cleanup that clears the shared DesktopCloseCoordinator handler when the effect
 * leaves composition.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult
import es.rentatec.decatransportes.util.DesktopCloseCoordinator

internal class DesktopCloseHandlerDisposer : DisposableEffectResult {
    override fun dispose() {
        DesktopCloseCoordinator.handler = null
    }
}
