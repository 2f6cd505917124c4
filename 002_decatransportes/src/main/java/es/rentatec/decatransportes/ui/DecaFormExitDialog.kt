/*
 * Shows a confirmation dialog while the controller has a pending exit target, with title and
 * confirm text chosen per target. While busy, both buttons are disabled and outside dismissal is
 * ignored. Confirming passes the latest busy flag to the controller, which then runs the stored
 * continuation.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

@Composable
fun DecaFormExitDialog(
    controller: DecaFormExitController,
    busy: Boolean
) {
    // With no pending request, nothing is drawn.
    val target = controller.target ?: return
    // The remembered lambdas read this holder, so they see the current busy value rather than the
    // one from the first composition.
    val latestBusy = rememberUpdatedState(busy)
    val (title, confirmText) = when (target) {
        DecaFormExitTarget.FORM -> "¿Descartar este formulario?" to "Descartar formulario"
        DecaFormExitTarget.SESSION ->
            "¿Cerrar sesión?" to "Descartar formulario y cerrar sesión"
        DecaFormExitTarget.APPLICATION ->
            "¿Cerrar RentaTec?" to "Descartar formulario y cerrar RentaTec"
    }
    // Back presses or outside taps do nothing while busy.
    val dismiss = remember(latestBusy, controller) {
        { if (!latestBusy.value) controller.cancel() }
    }
    val confirm = remember(controller, latestBusy) {
        { controller.confirm(latestBusy.value) }
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = confirm, enabled = !busy) { Text(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = dismiss, enabled = !busy) { Text("Seguir editando") }
        },
        title = { Text(title) },
        text = {
            Text(
                "Los datos escritos en este formulario se perderán y no se enviará " +
                    "ninguna solicitud."
            )
        }
    )
}
