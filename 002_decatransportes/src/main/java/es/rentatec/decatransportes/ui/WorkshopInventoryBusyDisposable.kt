package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult

// Clears the busy flag when the effect leaves the composition.
class WorkshopInventoryBusyDisposable(
    private val onBusyChanged: (Boolean) -> Unit
) : DisposableEffectResult {
    /**
     * Sends false on every dispose, even when busy was never set.
     */
    override fun dispose() = onBusyChanged(false)
}
