/*
 * Confirms the group of active services and closes the dialog on success, or else stores a
 * guidance message in error; busy is set back to false in every case.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.model.PassengerService

import java.util.concurrent.CancellationException

suspend fun multiVehicleGroupAction(
    onConfirm: suspend (List<PassengerService>) -> Unit,
    active: List<PassengerService>,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        onConfirm(active)
        onDismiss()
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine stays cancelled and is not shown as an error.
        throw cancelled
    } catch (exception: Exception) {
        error.value = (exception.message ?: "No se pudo completar el grupo.") + " Cierra, actualiza Servicios y revisa los estados antes de continuar."
    } finally {
        busy.value = false
    }
}
