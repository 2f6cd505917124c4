/*
 * Effect cleanup that cancels whatever export job the state currently holds; with no job it does
 * nothing.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class QuoteExportJobDisposer(
    private val quoteExportJobDelegate: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        quoteExportJobDelegate.value?.cancel()
    }
}
