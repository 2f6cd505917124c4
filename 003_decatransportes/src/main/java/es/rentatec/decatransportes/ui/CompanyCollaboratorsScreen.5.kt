/*
 * Loads a company's collaborators, shows them in a list, and opens dialogs to add, edit or archive
 * them. One counter acts as a reload trigger for every change, so the list is always fetched again
 * rather than patched locally. The editor dialog normalizes and checks a draft, then sends it as a
 * mutation that is kept across retries. Failures are sorted three ways: a 409 locks the form,
 * other 4xx codes only show a message, and anything else marks the save as uncertain.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.CollaboratorMutation
import es.rentatec.decatransportes.model.CompanyCollaborator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CompanyCollaboratorsScreen(
    api: DecaApiClient,
    token: String,
    companyId: Long
) {
    // All four states are keyed by companyId, so switching company resets the list to Loading,
    // closes any open dialog and restarts the counter.
    var state by remember(companyId) {
        mutableStateOf<LoadState<List<CompanyCollaborator>>>(LoadState.Loading)
    }
    var editor by remember(companyId) { mutableStateOf<CompanyCollaborator?>(null) }
    var archiving by remember(companyId) { mutableStateOf<CompanyCollaborator?>(null) }
    // The counter's value is never read; it is only a LaunchedEffect key, so any increment (for
    // example 0 to 1 after a retry, save or archive) reruns the load.
    var refresh by remember(companyId) { mutableIntStateOf(0) }

    // A change to either key cancels the load in progress before the new one starts.
    LaunchedEffect(companyId, refresh) {
        // Setting Loading first makes a reload show the loading panel instead of the old list.
        state = LoadState.Loading
        // runCatching also catches cancellation, so onFailure rethrows it. A cancelled load then
        // ends instead of being stored as an Error. Other failures keep their message, or a
        // fallback text when the message is null.
        state = runCatching {
            // Rows are sorted with collaboratorOrder before they are stored, so the display order
            // comes from that comparator, not from the response.
            api.getJsonArray(
                "companies/$companyId/imports/collaborators",
                token
            ) { it.collaborator() }.sortedWith(collaboratorOrder)
        }.fold(
            onSuccess = { LoadState.Loaded(it) },
            onFailure = {
                LoadState.Error(
                    when (val failure = it) {
                        is CancellationException -> throw failure
                        else -> failure.message ?: "No se pudieron cargar los colaboradores."
                    }
                )
            }
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // A default CompanyCollaborator opens the editor for a new record. The dialog titles it as
        // new because its id is 0L.
        item {
            Button(onClick = { editor = CompanyCollaborator() }) { Text("Añadir") }
        }
        when (val current = state) {
            LoadState.Loading -> item { LoadingPanel("Cargando colaboradores") }
            is LoadState.Error -> item {
                // Retrying only bumps the counter, which relaunches the effect above.
                ErrorPanel(current.message) { refresh++ }
            }

            is LoadState.Loaded -> {
                if (current.value.isEmpty()) {
                    item { EmptyListCard("Todavía no hay colaboradores.") }
                } else {
                    // Rows are keyed by id so Compose keeps item identity across reloads. Ids must
                    // be unique in the list, because the lazy list rejects duplicate keys.
                    items(
                        items = current.value,
                        key = { it.id }
                    ) { collaborator ->
                        CollaboratorCard(
                            collaborator,
                            onEdit = { editor = collaborator },
                            onArchive = { archiving = collaborator }
                        )
                    }
                }
            }
        }
    }

    // The dialog exists only while editor is non-null. A successful save clears it and triggers a
    // full reload.
    editor?.let { target ->
        CollaboratorEditorDialog(
            companyId = companyId,
            initial = target,
            api = api,
            token = token,
            onDismiss = { editor = null },
            onSaved = {
                editor = null
                refresh++
            }
        )
    }

    // Archiving follows the same pattern: clear the target, then bump the counter to refetch.
    archiving?.let { target ->
        CollaboratorArchiveDialog(
            companyId = companyId,
            collaborator = target,
            api = api,
            token = token,
            onDismiss = { archiving = null },
            onArchived = {
                archiving = null
                refresh++
            }
        )
    }
}

/**
 * Edits a working copy of initial. All local state is keyed on initial, so opening another record
 * resets the draft, messages, flags and pending mutation.
 */
@Composable
private fun CollaboratorEditorDialog(
    companyId: Long,
    initial: CompanyCollaborator,
    api: DecaApiClient,
    token: String,
    onDismiss: () -> Unit,
    onSaved: (CompanyCollaborator) -> Unit
) {
    val scope = rememberCoroutineScope()
    var draft by remember(initial) { mutableStateOf(initial) }
    var saving by remember(initial) { mutableStateOf(false) }
    var error by remember(initial) { mutableStateOf<String?>(null) }
    var conflict by remember(initial) { mutableStateOf(false) }
    var uncertain by remember(initial) { mutableStateOf(false) }
    // Holds the last mutation built, kept after a failure so an unchanged retry sends exactly that
    // request.
    var pending by remember(initial) { mutableStateOf<CollaboratorMutation?>(null) }

    fun save() {
        // Blocks a second submit while one is in flight, and blocks any save after a 409 for the
        // life of this dialog.
        if (saving || conflict) return
        // Validation runs on the normalized copy. The first error message is shown and nothing is
        // sent.
        val candidate = draft.normalized()
        candidate.validationError()?.let {
            error = it
            return
        }
        // Reuse the pending mutation while the record is unchanged so a retry repeats the same request
        val request = pending?.takeIf { it.record == candidate }
            ?: CollaboratorMutation.save(companyId, candidate).also { pending = it }
        // While saving is true, fields and buttons are disabled and the dialog cannot be
        // dismissed.
        saving = true
        error = null
        scope.launch {
            try {
                // The IO dispatcher keeps the network call off the main thread. onSaved gets the
                // server's returned record, though the screen only closes and reloads.
                onSaved(withContext(Dispatchers.IO) { api.saveCollaborator(token, request) })
            } catch (cancelled: CancellationException) {
                // Rethrown so cancelling the scope, such as the dialog leaving composition, is not
                // reported as a save error.
                throw cancelled
            } catch (failure: Exception) {
                // Worked cases: a 409 sets conflict and clears uncertain; a 422 sets neither and
                // only shows the message; a 500 or a non-API exception sets uncertain, so the
                // button reads "Reintentar guardado" and the unchanged pending request is sent
                // again.
                conflict = failure is DecaApiException && failure.status == 409
                // Client errors are definitive; anything else may have reached the server
                uncertain = failure !is DecaApiException || failure.status !in 400..499
                // Both flags are recomputed on every failure, so a later definitive error clears
                // an earlier uncertain state.
                error = failure.message ?: "No se pudo guardar el colaborador."
            } finally {
                // Runs on every outcome, including success and cancellation, so the form is never
                // left disabled.
                saving = false
            }
        }
    }

    // Outside taps and back presses are ignored while a request runs, so the dialog cannot close
    // mid-save.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            Button(
                enabled = !saving && !conflict,
                onClick = { save() }
            ) { Text(if (uncertain) "Reintentar guardado" else "Guardar") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving) { Text("Cancelar") } },
        title = { Text(if (initial.id == 0L) "Nuevo colaborador" else "Editar colaborador") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // After a 409 this banner stays until the dialog closes, because save and every
                // field remain disabled.
                if (conflict) {
                    ErrorPanel(
                        "La versión local está obsoleta. Cierra este diálogo y recarga la lista antes de modificar el registro."
                    )
                }
                // Shown when the outcome of the last attempt is unknown; a successful retry closes
                // the dialog instead of clearing this.
                if (uncertain) {
                    ErrorPanel("Puede haber un cambio pendiente de confirmación. Reintenta para confirmar el estado.")
                }
                error?.let { ErrorPanel(it) }
                // Each edit replaces the draft with a copy. Changing any field after a failure
                // makes the next save build a new mutation, because the candidate no longer equals
                // pending.record.
                ProtectedTextField(
                    value = draft.value,
                    onValueChange = { draft = draft.copy(value = it) },
                    format = DocumentFormat.DNI,
                    label = "DNI",
                    required = true,
                    enabled = !saving && !conflict
                )
                OutlinedTextField(
                    value = draft.name,
                    onValueChange = { draft = draft.copy(name = it) },
                    label = { Text("Nombre y apellido") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving && !conflict
                )
                ProtectedTextField(
                    value = draft.phone,
                    onValueChange = { draft = draft.copy(phone = it) },
                    format = DocumentFormat.PHONE,
                    label = "Teléfono",
                    required = false,
                    enabled = !saving && !conflict
                )
                ProtectedTextField(
                    value = draft.licenseValue,
                    onValueChange = { draft = draft.copy(licenseValue = it) },
                    format = DocumentFormat.DRIVING_LICENSE,
                    label = "Carné de conducir",
                    required = false,
                    enabled = !saving && !conflict
                )
                ProtectedTextField(
                    value = draft.adrLicenseValue,
                    onValueChange = { draft = draft.copy(adrLicenseValue = it) },
                    format = DocumentFormat.ADR_LICENSE,
                    label = "Carné ADR",
                    required = false,
                    enabled = !saving && !conflict
                )
                ProtectedTextField(
                    value = draft.ssValue,
                    onValueChange = { draft = draft.copy(ssValue = it) },
                    format = DocumentFormat.SOCIAL_SECURITY,
                    label = "Seguridad Social",
                    required = false,
                    enabled = !saving && !conflict
                )
                // Notes are multi-line and go through normalized() and validationError() like
                // every other field.
                OutlinedTextField(
                    value = draft.notes,
                    onValueChange = { draft = draft.copy(notes = it) },
                    label = { Text("Observaciones") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving && !conflict
                )
            }
        }
    )
}
