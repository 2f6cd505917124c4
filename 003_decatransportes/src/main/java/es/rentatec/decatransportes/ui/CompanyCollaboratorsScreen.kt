/*
 * Compose screen for a company's collaborator directory. It loads the list into a shared state
 * object, filters it with an accent-insensitive search, and opens an editor or archive dialog for
 * the chosen row. Each dialog keeps its own busy, error and conflict flags, and the editor also
 * keeps a draft, a pending mutation and an uncertain-outcome flag, which it hands to its button
 * and form pieces. A save first validates the normalized draft and then reuses the pending
 * mutation when the record is unchanged. A failure sets the conflict or uncertain flag from the
 * HTTP status. After a successful save or archive, the dialog is closed and the directory's reload
 * counter is incremented, which refetches the list.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.CollaboratorMutation
import es.rentatec.decatransportes.model.CompanyCollaborator
import es.rentatec.decatransportes.model.PassengerService
import java.text.Normalizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Loads the company's collaborator directory and reloads it whenever state.reload changes.
@Composable
fun rememberCollaborators(
    api: DecaApiClient,
    token: String,
    companyId: Long,
): CollaboratorDirectoryState {
    // The state is keyed on api, token and companyId, so switching company or session starts from
    // an empty state and a fresh load.
    val state = remember(api, token, companyId) { CollaboratorDirectoryState() }
    // The effect is keyed on the reload counter, so each increment cancels any load still running
    // and starts a new one.
    LaunchedEffect(state, state.reload) {
        // The old error is cleared before fetching, so a message from an earlier failure does not
        // stay next to the new result.
        state.loading = true; state.error = null
        // The fetch runs on the IO dispatcher, and rows are only replaced on success, so a failed
        // reload keeps the previous rows with the error below them. Cancellation is rethrown so
        // that a restarted effect is not reported as a load error.
        try { state.rows = withContext(Dispatchers.IO) { fetchCollaborators(api, token, companyId) } }
        catch (cancelled: CancellationException) { throw cancelled }
        catch (error: Exception) { state.error = error.message ?: "No se pudo cargar el directorio de colaboradores." }
        finally { state.loading = false }
    }
    return state
}

/**
 * Joins name, taxId, contact, phone and email with spaces, normalizes both sides, and does a
 * substring test. For example, query " Jose " becomes "jose" and matches "José Pérez" through
 * "jose perez". A blank query trims to "", which every haystack contains, so all rows pass.
 */
fun collaboratorMatches(record: CompanyCollaborator, query: String): Boolean {
    val haystack = collaboratorMatchesKey(
        listOf(record.name, record.taxId, record.contactName, record.phone, record.email).joinToString(" ")
    )
    return haystack.contains(collaboratorMatchesKey(query.trim()))
}

@Composable
fun CompanyCollaboratorsScreen(api: DecaApiClient, token: String, companyId: Long) {
    val directory = rememberCollaborators(api, token, companyId)
    // Query, editor and archive target are keyed on token and companyId, so changing company
    // clears the search and closes any open dialog.
    val query = remember(token, companyId) { mutableStateOf("") }
    val editor = remember(token, companyId) { mutableStateOf<CompanyCollaborator?>(null) }
    val archiving = remember(token, companyId) { mutableStateOf<CompanyCollaborator?>(null) }
    // The filter runs again on every recomposition, over the rows held in the directory state.
    val rows = directory.rows.filter { collaboratorMatches(it, query.value) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PageHeader("Colaboradores", "Empresas de autocares y sus contactos para compartir partes de trabajo.") {
            // A default CompanyCollaborator opens the editor in create mode; the title treats id 0
            // as a new record.
            TextButton(onClick = {
                editor.value = CompanyCollaborator()
            }) { Icon(Icons.Default.Add, contentDescription = null); Text("Añadir") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query.value, { query.value = it }, modifier = Modifier.weight(1f), label = { Text("Buscar") }, singleLine = true)
            // Incrementing reload restarts the loading effect. The button is disabled while a load
            // is running.
            TextButton(onClick = { directory.reload += 1 }, enabled = !directory.loading) { Text("Refrescar") }
        }
        if (directory.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        directory.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The empty message shows only after a load succeeds with nothing to list. Its text
        // depends on whether a search is active.
        if (!directory.loading && directory.error == null && rows.isEmpty()) {
            Text(if (query.value.isBlank()) "Añade la primera empresa colaboradora." else "No hay colaboradores para esta búsqueda.", color = textMuted)
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Rows are keyed by id, so ids must be unique within the list, because LazyColumn
            // rejects repeated keys.
            items(rows, key = { it.id }) { collaborator ->
                CollaboratorRowContent(editor, collaborator, directory, archiving)
            }
        }
    }
    // The editor stays open while editor.value is non-null. On save, the returned record is
    // ignored, and the list is refetched instead.
    editor.value?.let { collaborator ->
        CollaboratorEditorDialog(
            api = api,
            token = token,
            companyId = companyId,
            initial = collaborator,
            onDismiss = { editor.value = null },
            onSaved = { _ ->
                editor.value = null
                directory.reload += 1
            },
        )
    }
    // Both a successful archive and the conflict's reload button close the dialog and refetch the
    // directory.
    archiving.value?.let { collaborator ->
        CollaboratorArchiveDialog(
            api = api,
            token = token,
            companyId = companyId,
            record = collaborator,
            onDismiss = { archiving.value = null },
            onSaved = { _ ->
                archiving.value = null
                directory.reload += 1
            },
            onRefresh = {
                archiving.value = null
                directory.reload += 1
            },
        )
    }
}

@Composable
fun CollaboratorEditorDialog(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    initial: CompanyCollaborator,
    onDismiss: () -> Unit,
    onSaved: (CompanyCollaborator) -> Unit,
) {
    // Coroutines launched here are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // The draft and pending edit start over when the company, token or collaborator changes.
    val draft = remember(companyId, token, initial.id) { mutableStateOf(initial) }
    // Holds the last mutation sent, so a retry can resend it unchanged.
    val pending = remember(companyId, token, initial.id) { mutableStateOf<CollaboratorMutation?>(null) }
    // These flags are not keyed, so they keep their values for as long as the dialog stays in
    // composition.
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val staleConfirm = remember { mutableStateOf(false) }
    val saveOutcomeUncertain = remember { mutableStateOf(false) }

    // Fields lock during a save and after an uncertain outcome, so the draft stays equal to the
    // pending mutation's record and a retry resends the same request.
    val fieldsEnabled = !saving.value && !saveOutcomeUncertain.value

    // Outside taps and back presses are ignored while a save is running.
    AlertDialog(
        onDismissRequest = {
            if (!saving.value) onDismiss()
        },
        confirmButton = {
            CollaboratorSaveButton(draft, pending, companyId, scope, onSaved, api, token, saving, staleConfirm, error, saveOutcomeUncertain)
        },
        dismissButton = {
            CollaboratorCancelButton(onDismiss, saving)
        },
        title = { CollaboratorEditorTitle(initial) },
        text = {
            val reload = remember(companyId, token, initial) {
                // The reload action is rebuilt only when company, token or the initial record
                // changes.
                CollaboratorEditorReloadAction(scope, saving, error, api, token, companyId, initial, draft, pending, staleConfirm, saveOutcomeUncertain)
            }
            CollaboratorEditorForm(fieldsEnabled, draft, initial, saving, error, saveOutcomeUncertain, staleConfirm, reload)
        },
    )
}

@Composable
private fun CollaboratorTextField(
    label: String,
    value: String,
    enabled: Boolean,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onValue: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        modifier = modifier,
    )
}

// Dropdown of actions for a collaborator's assigned service; the open state resets when the service changes.
@Composable
fun CollaboratorServiceMenu(service: PassengerService, onGenerate: () -> Unit) {
    // Keyed on the service id, so a different service starts with the menu closed.
    val open = remember(service.id) { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { open.value = true },
            modifier = Modifier.size(34.dp).semantics(mergeDescendants = false) {
                // Gives screen readers the service reference plus an action hint on the icon-only
                // button.
                contentDescription = "${service.reference}. Desplegar opciones"
                role = Role.DropdownList
            },
        ) { Icon(Icons.Filled.ExpandMore, null, Modifier.size(22.dp)) }
        DropdownMenu(open.value, onDismissRequest = { open.value = false }) {
            // The menu closes before onGenerate runs, so it is not left open behind whatever the
            // callback shows.
            DropdownMenuItem({ Text("Cambiar servicio asignado") }, {
                open.value = false
                onGenerate()
            }, leadingIcon = { Icon(Icons.Filled.QrCode2, null) })
        }
    }
}

// Search key: strips diacritics and lowercases, so accented and plain text compare equal.
internal fun collaboratorMatchesKey(v: String): String {
    // NFD splits accented letters into a base letter plus combining marks, and \p{M}+ then removes
    // the marks. For example, "Ñandú" becomes "nandu". Kotlin's lowercase() does not depend on the
    // device locale.
    val normalized = Normalizer.normalize(v, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase()
    return normalized
}

// Fetches the collaborator again and resets the editor state to the server's copy.
internal fun CollaboratorEditorDialog_reloadRecord(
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
    // Busy is set before launching, so the buttons disable at once rather than after the coroutine
    // starts.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            val fresh = withContext(Dispatchers.IO) {
                // The whole list is fetched, and the record is then picked out by id.
                fetchCollaborators(api, token, companyId)
            }
            // A missing id becomes an exception, and the catch below turns its message into the
            // form's error.
            val record = fresh.firstOrNull { it.id == initial.id }
                ?: throw IllegalStateException("Esta ficha ya está archivada o no está disponible. Cierra el formulario y actualiza el directorio.")
            // The draft takes the server copy and the pending mutation is dropped, so the next
            // save builds a new mutation. Clearing conflict and uncertain re-enables Save and the
            // fields.
            draft.value = record
            pending.value = null
            conflict.value = false
            uncertain.value = false
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that closing the dialog is not shown as a reload error.
            throw exception
        } catch (exception: Exception) {
            error.value = exception.message ?: "No se pudo actualizar la ficha."
        } finally {
            // Busy is cleared on every exit, including failure and cancellation.
            busy.value = false
        }
    }
}

@Composable
internal fun CollaboratorSaveButton(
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
    // The click action is rebuilt only when one of these keys changes.
    val onClick = remember(draft, pending, companyId, scope, onSaved, api, token) {
        CollaboratorEditorSaveAction(companyId, scope, busy, conflict, draft, error, pending, onSaved, api, token, uncertain)
    }
    // Save stays disabled during a save and after a conflict; only a reload clears the conflict.
    // After an uncertain outcome, the label becomes a retry.
    Button(
        onClick = onClick,
        enabled = !(busy.value || conflict.value)
    ) { Text(if (uncertain.value) "Reintentar guardado" else "Guardar") }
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
    // An id of 0 marks a collaborator not yet stored on the server.
    Text(if (initial.id == 0L) "Nuevo colaborador" else "Editar colaborador")
}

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
    // A fixed width with a capped, scrollable height keeps the long form inside the dialog on
    // small screens.
    Column(
        modifier = Modifier
            .width(540.dp)
            .heightIn(max = 620.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // Each field replaces the draft with a copy that has one property changed, which triggers
        // recomposition.
        CollaboratorTextField("Empresa *", draft.value.name, fieldsEnabled) {
            draft.value = draft.value.copy(name = it)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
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
        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // Shown after a failure that may have reached the server, which leaves fields locked until
        // a retry or reload.
        if (uncertain.value) {
            Text(
                "No se ha podido comprobar el guardado. Reintenta para recuperar el resultado de la misma operaci\u00f3n.",
                color = TextMuted,
            )
        }
        // Retry is only offered for collaborators that already exist on the server.
        if (conflict.value && initial.id > 0L) {
            TextButton(onClick = onRetry, enabled = !busy.value) {
                Text("Reintentar")
            }
        }
        // The progress bar follows the same busy flag that disables the buttons.
        if (busy.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}

// Menu entry that closes the menu and runs onGenerate; disabled while the service has no id.
@Composable
private fun ColumnScope.ServiceMenuItem(service: PassengerService, open: MutableState<Boolean>, onGenerate: () -> Unit) {
    // A service whose id is not positive gets a disabled entry.
    val enabled = service.id > 0L
    DropdownMenuItem(
        text = {
            Text("Generar", maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        enabled = enabled,
        onClick = {
            open.value = false
            onGenerate()
        }
    )
}

// Confirmation dialog that archives a collaborator; the mutation is rebuilt when company, token or record change.
@Composable
internal fun CollaboratorArchiveDialog(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    record: CompanyCollaborator,
    onDismiss: () -> Unit,
    onSaved: (CompanyCollaborator) -> Unit,
    onRefresh: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // The archive mutation is built once per company, token and record, so pressing again after a
    // failure resends the same mutation.
    val pending = remember(companyId, token, record) {
        CollaboratorMutation.archive(companyId, record)
    }
    // These flags are not keyed, so they keep their values while this dialog stays in composition.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val conflict = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            Button(
                enabled = !busy.value && !conflict.value,
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch {
                        // archiveCollaborator reports through callbacks that write the dialog's
                        // error, conflict and busy states. Busy was already set before launching,
                        // so a second tap cannot start another request.
                        archiveCollaborator(api, token, pending, onSaved, { error.value = it }, { conflict.value = it }, { busy.value = it })
                    }
                }
            ) { Text("Archivar") }
        },
        dismissButton = { TextButton(enabled = !busy.value, onClick = onDismiss) { Text("Cancelar") } },
        title = { Text("Archivar colaborador") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The record's name is shown in the confirmation so the user can check which entry
                // is being archived.
                Text("¿Archivar ${record.name}? Dejará de aparecer al elegir un colaborador.")
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (conflict.value) {
                    // After a conflict, archive stays disabled, and the only way forward is
                    // closing the dialog and refetching the list.
                    TextButton(enabled = !busy.value, onClick = onRefresh) { Text("Recargar la lista") }
                }
                if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
    )
}

// Validates the draft and sends it; a retry after an unknown outcome resends the same pending
// mutation (same request_id) while the record is unchanged.
internal fun saveCollaboratorEditor(
    companyId: Long,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    conflictState: MutableState<Boolean>,
    draftState: MutableState<CompanyCollaborator>,
    errorState: MutableState<String?>,
    pendingState: MutableState<CollaboratorMutation?>,
    onSaved: (CompanyCollaborator) -> Unit,
    api: DecaApiClient,
    token: String,
    uncertainState: MutableState<Boolean>,
) {
    // Ignores taps while a request is running or after a conflict, which prevents double
    // submissions.
    if (busyState.value || conflictState.value) return
    // The draft is normalized before validation and comparison, so the pending mutation is matched
    // against the normalized form.
    val candidate = draftState.value.normalized()
    // A validation failure only sets the error message; busy is not set and nothing is sent.
    candidate.validationError()?.let {
        errorState.value = it
        return
    }
    // The pending mutation is reused only if its record equals the candidate. For example, after a
    // timeout, retrying with the same fields resends the same mutation, whereas a reload clears
    // pending and the next save creates a new one.
    val request = pendingState.value?.takeIf { it.record == candidate }
        ?: CollaboratorMutation.save(companyId, candidate).also { pendingState.value = it }
    // Busy and error are set before launching, so the UI reflects the request at once.
    busyState.value = true
    errorState.value = null
    scope.launch {
        try {
            // The request runs on the IO dispatcher, and onSaved receives the record returned by
            // saveCollaboratorRequest.
            onSaved(withContext(Dispatchers.IO) { saveCollaboratorRequest(api, token, request) })
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that leaving the dialog is not treated as a save
            // failure.
            throw cancelled
        } catch (failure: Exception) {
            // A 409 means the stored record changed: the form offers a reload instead of a resend.
            conflictState.value = failure is DecaApiException && failure.status == 409
            // Client errors are definitive; anything else may have reached the server.
            uncertainState.value = failure !is DecaApiException || failure.status !in 400..499
            // For example: status 409 gives conflict true and uncertain false; 422 gives both
            // false; 503 or a non-API exception gives conflict false and uncertain true.
            errorState.value = failure.message ?: "No se pudo guardar el colaborador."
        } finally {
            // Busy is cleared on every exit, which re-enables the buttons, unless the conflict
            // flag keeps Save disabled.
            busyState.value = false
        }
    }
}
