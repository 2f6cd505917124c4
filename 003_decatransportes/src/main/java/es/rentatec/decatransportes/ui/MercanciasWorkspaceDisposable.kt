/*
 * Clears the shared DesktopCloseCoordinator handler when the Compose effect that returned this
 * result is disposed.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult

import es.rentatec.decatransportes.util.DesktopCloseCoordinator

internal class MercanciasWorkspaceDisposable : DisposableEffectResult {
    override fun dispose() {
        DesktopCloseCoordinator.handler = null
    }
}
