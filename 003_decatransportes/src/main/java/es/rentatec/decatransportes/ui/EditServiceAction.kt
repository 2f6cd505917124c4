/*
 * Parameterless action that puts the bound service itself into the shared editing state, replacing
 * any previous value.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.PassengerService

internal class EditServiceAction(
    private val service: PassengerService,
    private val editing: MutableState<PassengerService?>
) : () -> Unit {
    override fun invoke() {
        editing.value = service
    }
}
