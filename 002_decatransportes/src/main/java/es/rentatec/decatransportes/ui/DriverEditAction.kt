/*
 * Click handler that marks a driver as being edited by storing its DriverAccess in the shared
 * editing state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.DriverAccess

internal class DriverEditAction(
    private val driver: DriverAccess,
    private val editingDelegate: MutableState<DriverAccess?>
) : Function0<Unit> {
    override fun invoke() {
        editingDelegate.value = driver
    }
}
