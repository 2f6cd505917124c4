/*
 * Renders parts of a conflict dialog from MutableState flags that the caller owns and passes in.
 * The dismiss button is the only code here that writes state: it clears the dialog-visibility
 * flag. The title and body only read the two review flags and pick their text in the same priority
 * order, so they always describe the same case.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// This file holds part of the ViajerosWorkspace top-level declarations: three composables
// that render the snapshot-conflict dialog's dismiss button and its explanatory notices.
@Composable
private fun SnapshotConflictDismissButton(
    showSnapshotConflictDialog: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // The click changes nothing except the visibility flag, and the button is disabled while busy
    // is true, so the dialog cannot be dismissed during a running operation.
    TextButton(
        onClick = {
            showSnapshotConflictDialog.value = false
        },
        enabled = !busy.value,
    ) {
        Text("Conservar aquí")
    }
}

@Composable
private fun ConflictNoticeTitle(
    clientOperationNeedsReview: MutableState<Boolean>,
    documentOperationNeedsReview: MutableState<Boolean>,
) {
    Text(
        when {
            // The client flag is checked first, so with both flags true (client=true,
            // document=true) the client title wins; ConflictNoticeBody checks in the same order.
            clientOperationNeedsReview.value -> "Comprueba el guardado del cliente"
            documentOperationNeedsReview.value -> "Revisa el estado del servicio"
            else -> "La operativa cambió en otro dispositivo"
        }
    )
}

@Composable
private fun ConflictNoticeBody(
    clientOperationNeedsReview: MutableState<Boolean>,
    documentOperationNeedsReview: MutableState<Boolean>,
) {
    Text(
        when {
            clientOperationNeedsReview.value ->
                "El servidor podría haber guardado el cliente aunque no llegara la " +
                    "confirmación. El guardado automático está detenido. Recarga la agenda " +
                    "para comprobarlo antes de reintentar; el formulario del cliente conserva " +
                    "lo que has escrito."
            // This branch is reached only when the client flag is false.
            documentOperationNeedsReview.value ->
                "No se ha podido comprobar toda la operación. Algunos datos podrían estar " +
                    "guardados. El guardado automático está detenido y tus cambios siguen " +
                    "aquí. Comprueba los datos antes de recargar; al recargar se descartarán " +
                    "los cambios locales no guardados."
            else ->
                "El servidor conserva cambios más recientes. El guardado automático está " +
                    "detenido para protegerlos. Puedes conservar tus cambios aquí o recargar " +
                    "el servidor. Al recargar se descartarán los cambios locales que todavía " +
                    "no estaban guardados."
        }
    )
}
