/*
 * Tracks one pending exit request: request stores a target and a continuation, cancel drops both,
 * and confirm clears them, then runs the continuation.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DecaFormExitController {
    var target by mutableStateOf<DecaFormExitTarget?>(null)
        private set

    private var continuation: (() -> Unit)? = null

    fun request(target: DecaFormExitTarget, onContinue: () -> Unit) {
        // While a request is pending, new ones are ignored.
        if (this.target != null) return
        this.continuation = onContinue
        this.target = target
    }

    fun cancel() {
        target = null
        continuation = null
    }

    fun confirm(busy: Boolean) {
        if (busy || target == null) return
        val action = continuation ?: return
        // Both are cleared before running, so the action can make a new request.
        target = null
        continuation = null
        action()
    }
}
