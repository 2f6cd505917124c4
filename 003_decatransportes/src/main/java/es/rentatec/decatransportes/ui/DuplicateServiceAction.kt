/*
 * Parameterless action that puts a copy of the bound service into the editing state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.PassengerService

internal class DuplicateServiceAction(
    private val service: PassengerService,
    private val editing: MutableState<PassengerService?>
) : () -> Unit {
    override fun invoke() {
        // duplicateService runs on each invoke, not at construction.
        editing.value = duplicateService(service)
    }
}
