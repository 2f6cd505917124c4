/*
 * Parameterless action that puts the bound service into the shared finishing state; calling it
 * twice just rewrites it.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.PassengerService

internal class FinishServiceAction(
    private val service: PassengerService,
    private val finishing: MutableState<PassengerService?>
) : () -> Unit {
    override fun invoke() {
        finishing.value = service
    }
}
