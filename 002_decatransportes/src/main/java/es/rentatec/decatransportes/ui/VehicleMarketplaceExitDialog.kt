/*
 * Shows a confirmation dialog when an action is waiting while a listing draft exists. Confirming
 * discards the draft, closes the dialog and only then runs the waiting action.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun VehicleMarketplaceExitDialog(
    state: VehicleMarketplaceState,
    pending: (() -> Unit)?,
    onDismiss: () -> Unit
) {
    // A null pending action means nothing is waiting for confirmation, so no dialog is shown.
    if (pending == null) return
    AlertDialog(
        onDismissRequest = {
            if (!state.busy) {
                // Outside taps and back presses are ignored while the state is busy.
                onDismiss()
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    state.discardDraft()
                    onDismiss()
                    pending()
                },
                enabled = !state.busy
            ) {
                Text("Descartar y continuar")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) {
                Text("Seguir editando")
            }
        },
        title = { Text("Descartar borrador del listado") },
        text = {
            Text("He conservado el anuncio y las imágenes. Puedes seguir editando o salir sin perder el contexto.")
        }
    )
}
