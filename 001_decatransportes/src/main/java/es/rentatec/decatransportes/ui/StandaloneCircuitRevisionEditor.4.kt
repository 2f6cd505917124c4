package es.rentatec.decatransportes.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import es.rentatec.decatransportes.util.StandaloneRevisionForm
import es.rentatec.decatransportes.util.StandaloneRevisionJourney
import es.rentatec.decatransportes.util.StandaloneRevisionSnapshot

// Confirms discarding the revision: closes the dialog and leaves the editor.
@Composable
private fun cancelbutton(
    discardchanges: MutableState<Boolean>,
    oncancel: () -> Unit,
) {
    TextButton(
        onClick = {
            discardchanges.write(false)
            oncancel()
        },
    ) {
        Text("Cancelar")
    }
}

// Closes the discard dialog and keeps editing.
@Composable
private fun discardbutton(discardchanges: MutableState<Boolean>) {
    TextButton(
        onClick = { discardchanges.write(false) },
    ) { Text("Volver al formulario") }
}

private fun submitrevision(
    onsubmit: (previous: StandaloneRevisionSnapshot, requested: StandaloneRevisionForm, reason: String) -> Unit,
    baseline: StandaloneRevisionSnapshot,
    form: StandaloneRevisionForm,
    showcomparison: MutableState<Boolean>,
    confirmationvisible: MutableState<Boolean>,
    reason: MutableState<String>,
    message: MutableState<String>,
) {
    showcomparison.write(false)
    // The confirmation is shown before onsubmit runs so that a throwing callback can hide it again
    // below; the comparison stays hidden either way.
    confirmationvisible.write(true)
    try {
        onsubmit(baseline, form, reason.read())
    } catch (error: Exception) {
        confirmationvisible.write(false)
        // An exception without a message falls back to a fixed text, so a failure always leaves a
        // visible error.
        message.write(error.message ?: "No se pudo preparar la rectificación.")
    }
}

private fun <T> MutableState<T>.read(): T = value

private fun <T> MutableState<T>.write(next: T) {
    value = next
}

// Replaces the journey of one row and clears the current error message.
private fun SnapshotStateList<EditableRevisionRow>.update(
    index: Int,
    value: StandaloneRevisionJourney,
    message: MutableState<String>,
) {
    // Setting a copy through the list setter lets the snapshot list notify observers; the row's
    // other fields are kept.
    this[index] = this[index].copy(journey = value)
    message.write("")
}
