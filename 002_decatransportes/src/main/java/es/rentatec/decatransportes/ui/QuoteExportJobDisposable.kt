/*
 * Cancels the export job held in shared state when the Compose effect is disposed.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.Job

class QuoteExportJobDisposable(
    private val quoteExportJobDelegate: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the state only when dispose runs, so the most recently stored job is cancelled;
        // null cancels nothing.
        val job by quoteExportJobDelegate
        job?.cancel()
    }
}
