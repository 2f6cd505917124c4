package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CompanyCollaborator

// Form body of the collaborator editor dialog: the scrollable column of text fields,
// the error and uncertain-save notices, the conflict retry button and the progress bar.
@Composable
private fun CollaboratorEditorForm(
    fieldsEnabled: Boolean,
    draft: MutableState<CompanyCollaborator>,
    initial: CompanyCollaborator,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    uncertain: MutableState<Boolean>,
    conflict: MutableState<Boolean>,
    onRetry: () -> Unit,
) {
    // The width is fixed and the height is capped at 620dp. Past that cap the column scrolls, so
    // long address or notes text never grows the dialog further.
    Column(
        modifier = Modifier
            .width(540.dp)
            .heightIn(max = 620.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        CollaboratorTextField("Empresa *", draft.value.name, fieldsEnabled) {
            // Each edit stores a new copy instead of changing the current value in place, because
            // only assigning draft.value makes Compose recompose the fields.
            draft.value = draft.value.copy(name = it)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Equal weights split the row evenly between the tax id and the contact name.
            CollaboratorTextField("NIF / CIF", draft.value.taxId, fieldsEnabled, Modifier.weight(1f)) {
                draft.value = draft.value.copy(taxId = it)
            }
            CollaboratorTextField("Persona de contacto", draft.value.contactName, fieldsEnabled, Modifier.weight(1f)) {
                draft.value = draft.value.copy(contactName = it)
            }
        }
        CollaboratorTextField("Correo", draft.value.email, fieldsEnabled) {
            draft.value = draft.value.copy(email = it)
        }
        CollaboratorTextField("Tel\u00e9fono", draft.value.phone, fieldsEnabled) {
            draft.value = draft.value.copy(phone = it)
        }
        OutlinedTextField(
            value = draft.value.address,
            onValueChange = { draft.value = draft.value.copy(address = it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = fieldsEnabled,
            label = { Text("Direcci\u00f3n") },
            minLines = 2,
        )
        OutlinedTextField(
            value = draft.value.notes,
            onValueChange = { draft.value = draft.value.copy(notes = it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = fieldsEnabled,
            label = { Text("Notas") },
            minLines = 3,
        )
        // A null error hides the message entirely.
        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        if (uncertain.value) {
            Text(
                "No se ha podido comprobar el guardado. Reintenta para recuperar el resultado de la misma operaci\u00f3n.",
                color = TextMuted,
            )
        }
        // Retry is only offered for collaborators that already exist on the server.
        if (conflict.value && initial.id > 0L) {
            // Disabled while busy so a second retry cannot start while an operation is still in
            // flight.
            TextButton(onClick = onRetry, enabled = !busy.value) {
                Text("Reintentar")
            }
        }
        // Field enabling comes from fieldsEnabled, not busy, so the caller decides whether the
        // fields lock during work.
        if (busy.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}
