package es.rentatec.decatransportes.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CollaboratorMutation
import es.rentatec.decatransportes.model.CompanyCollaborator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Fetches the collaborator again and resets the editor state to the server's copy.
private fun CollaboratorEditorDialog_reloadRecord(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    initial: CompanyCollaborator,
    draft: MutableState<CompanyCollaborator>,
    pending: MutableState<CollaboratorMutation?>,
    conflict: MutableState<Boolean>,
    uncertain: MutableState<Boolean>
) {
    setBusy(busy, true)
    setError(error, null)
    scope.launch {
        try {
            val fresh = withContext(Dispatchers.IO) {
                fetchCollaborators(api, token, companyId)
            }
            // If the record is gone from the server list, the draft is left unchanged and the user
            // is told to close the form.
            val record = fresh.firstOrNull { it.id == initial.id }
                ?: throw IllegalStateException("Esta ficha ya está archivada o no está disponible. Cierra el formulario y actualiza el directorio.")
            setDraft(draft, record)
            // Discarding the pending change and clearing the conflict and uncertain flags
            // re-enables saving against the server's copy.
            setPending(pending, null)
            setConflict(conflict, false)
            setUncertain(uncertain, false)
        } catch (exception: CancellationException) {
            // Rethrow cancellation so that leaving the screen stops the reload quietly instead of
            // showing an error message.
            throw exception
        } catch (exception: Exception) {
            setError(error, exception.message ?: "No se pudo actualizar la ficha.")
        } finally {
            // Runs on success, failure and cancellation, so the buttons never stay disabled.
            setBusy(busy, false)
        }
    }
}

@Composable
private fun CollaboratorSaveButton(
    draft: MutableState<CompanyCollaborator>,
    pending: MutableState<CollaboratorMutation?>,
    companyId: Long,
    scope: CoroutineScope,
    onSaved: (CompanyCollaborator) -> Unit,
    api: DecaApiClient,
    token: String,
    busy: MutableState<Boolean>,
    conflict: MutableState<Boolean>,
    error: MutableState<String?>,
    uncertain: MutableState<Boolean>
) {
    val onClick = remember(draft, pending, companyId, scope, onSaved, api, token) {
        SaveCollaboratorAction(companyId, scope, busy, conflict, draft, error, pending, onSaved, api, token, uncertain)
    }
    Button(
        onClick = onClick,
        enabled = !(busy.value || conflict.value)
    ) { UncertainButtonContent(uncertain, this) }
}

@Composable
private fun CollaboratorCancelButton(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    TextButton(
        onClick = onDismiss,
        enabled = !busy.value
    ) { Text("Cancelar") }
}

@Composable
private fun CollaboratorEditorTitle(initial: CompanyCollaborator) {
    // An id of 0 marks a collaborator not yet saved.
    Text(if (initial.id == 0L) "Nuevo colaborador" else "Editar colaborador")
}
