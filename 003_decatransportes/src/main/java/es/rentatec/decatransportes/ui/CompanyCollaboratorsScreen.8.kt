/*
 * Compose dialogs for creating, editing and archiving a company's collaborator contacts through
 * DecaApiClient, plus a semantics helper for a service actions menu. The editor keeps each form
 * field in saveable state seeded from the record being edited and sends them all on save. The
 * archive dialog builds its mutation once and submits it. Both dialogs raise a busy flag before
 * launching the network coroutine, lower it on both success and failure, and ignore outside
 * dismissal while it is raised. When the server answers with status 409, 412 or 428, each dialog
 * shows a reload action instead of retrying blindly.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CollaboratorMutation
import es.rentatec.decatransportes.model.CompanyCollaborator
import es.rentatec.decatransportes.model.PassengerService
import kotlinx.coroutines.launch

/**
 * Serves both creation (initial is null) and editing (initial is the stored record). onSaved
 * receives the record the API returns, and it fires only on success.
 */
@Composable
private fun CollaboratorEditorDialog(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    initial: CompanyCollaborator?,
    onDismiss: () -> Unit,
    onSaved: (CompanyCollaborator) -> Unit
) {
    // Null text fields from the stored record start as empty strings. rememberSaveable keeps typed
    // values across configuration changes.
    var firstName by rememberSaveable { mutableStateOf(initial?.firstName.orEmpty()) }
    var lastName by rememberSaveable { mutableStateOf(initial?.lastName.orEmpty()) }
    // A new contact starts with the role "Agencia". The confirm button needs a non-blank role as
    // well as a non-blank first name.
    var role by rememberSaveable { mutableStateOf(initial?.role ?: "Agencia") }
    var email by rememberSaveable { mutableStateOf(initial?.email.orEmpty()) }
    var phone by rememberSaveable { mutableStateOf(initial?.phone.orEmpty()) }
    var observations by rememberSaveable { mutableStateOf(initial?.observations.orEmpty()) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var conflict by rememberSaveable { mutableStateOf(false) }
    var isSaving by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Reads the field values current when it runs, so edits made before the click are included.
    suspend fun save() {
        val request = CompanyCollaboratorRequest(
            firstName = firstName,
            lastName = lastName,
            role = role,
            email = email,
            phone = phone,
            observations = observations
        )
        // A concurrency value from Concurrency.itemForUpdate is passed only when editing; a create
        // passes null.
        api.saveCollaborator(companyId, token, request, initial?.let { Concurrency.itemForUpdate(it) })
            .fold(
                onSuccess = {
                    onSaved(it)
                    isSaving = false
                },
                onFailure = {
                    conflict = (it as? HttpApiException)?.statusCode in setOf(409, 412, 428)
                    error = it.message
                    isSaving = false
                }
            )
    }

    // Tapping outside the dialog does nothing while a save is in flight, so the result callbacks
    // still have a visible dialog to update.
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        title = { Text(if (initial == null) "Nuevo contacto" else "Editar contacto") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (conflict) {
                    Button(
                        onClick = {
                            scope.launch {
                                // Reloads the company's full list and looks for the item whose id
                                // matches the edited record.
                                api.collaborators(companyId, token).fold(
                                    onSuccess = { items ->
                                        val current = items.firstOrNull { it.id == initial?.id }
                                        if (current == null) {
                                            // The record is gone on the server, so the message
                                            // replaces the conflict prompt and the typed values
                                            // stay as they are.
                                            error = "El contacto ya no existe"
                                        } else {
                                            // Overwrites the user's unsaved edits with the
                                            // server's values so the next save starts from current
                                            // data. Null server fields become empty strings.
                                            firstName = current.firstName
                                            lastName = current.lastName
                                            role = current.role
                                            email = current.email.orEmpty()
                                            phone = current.phone.orEmpty()
                                            observations = current.observations.orEmpty()
                                            // If the fetch itself fails, only the error is set and
                                            // conflict stays true, so the reload button remains
                                            // available.
                                            error = null
                                        }
                                        conflict = false
                                    },
                                    onFailure = { error = it.message }
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Recargar cambios") }
                }
                // Every field locks while saving, so the sent request always matches what the
                // screen shows.
                CollaboratorTextField("Nombre", firstName, !isSaving, Modifier.testTag("collaboratorFirstName")) { firstName = it }
                CollaboratorTextField("Apellidos", lastName, !isSaving, Modifier.testTag("collaboratorLastName")) { lastName = it }
                CollaboratorTextField("Cargo", role, !isSaving, Modifier.testTag("collaboratorRole")) { role = it }
                CollaboratorTextField("Email", email, !isSaving, Modifier.testTag("collaboratorEmail")) { email = it }
                CollaboratorTextField("Teléfono", phone, !isSaving, Modifier.testTag("collaboratorPhone")) { phone = it }
                CollaboratorTextField("Observaciones", observations, !isSaving, Modifier.testTag("collaboratorObservations")) { observations = it }
                // The progress bar is the only in-dialog signal of a pending save, because the
                // confirm and cancel buttons simply disable.
                if (isSaving) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            TextButton(
                enabled = !isSaving && firstName.isNotBlank() && role.isNotBlank(),
                onClick = {
                    error = null
                    conflict = false
                    isSaving = true
                    scope.launch { save() }
                }
            ) { Text(if (initial == null) "Crear" else "Guardar cambios") }
        },
        dismissButton = {
            TextButton(enabled = !isSaving, onClick = onDismiss) { Text("Cancelar") }
        }
    )
}

/**
 * Wraps OutlinedTextField as a single-line, full-width field. The caller's modifier (a test tag
 * here) is applied before fillMaxWidth.
 */
@Composable
private fun CollaboratorTextField(
    label: String,
    value: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onValue: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        enabled = enabled,
        singleLine = true,
        label = { Text(label) },
        modifier = modifier.fillMaxWidth()
    )
}

/**
 * onRefresh lets the caller reload after a conflict, because this dialog does not fetch anything
 * itself.
 */
@Composable
private fun CollaboratorArchiveDialog(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    record: CompanyCollaborator,
    onDismiss: () -> Unit,
    onSaved: (CompanyCollaborator) -> Unit,
    onRefresh: () -> Unit
) {
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var conflict by rememberSaveable { mutableStateOf(false) }
    var isBusy by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The mutation is built once per companyId and record pair, so a retry resubmits the same
    // mutation. A new record passed in by the caller rebuilds it.
    val pending = remember(companyId, record) { CollaboratorMutation.archive(companyId, record) }
    // Uses the same conflict status set as the editor. This local function shares its name with
    // the state variable; calls with an argument resolve to the function.
    fun conflict(value: Throwable) =
        (value as? HttpApiException)?.statusCode in setOf(409, 412, 428)

    suspend fun archive() {
        api.archiveCollaborator(pending, token)
            .fold(
                onSuccess = {
                    onSaved(it)
                    isBusy = false
                },
                onFailure = {
                    conflict = conflict(it)
                    error = if (conflict) {
                        "Otro dispositivo modificó el contacto. Recarga antes de volver a archivarlo."
                    } else {
                        // Non-conflict failures show the exception's own message, which may be
                        // null and then shows nothing.
                        it.message
                    }
                    isBusy = false
                }
            )
    }

    AlertDialog(
        onDismissRequest = { if (!isBusy) onDismiss() },
        title = { Text("Archivar contacto") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // record.name is shown so the user can confirm which contact is being archived.
                Text("¿Archivar ${record.name}? Dejará de aparecer al elegir un colaborador. Los PDF ya descargados se conservan.")
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (conflict) {
                    // Disabled while busy. The refresh is handed to the caller, and this dialog's
                    // conflict flag is not cleared here.
                    TextButton(enabled = !isBusy, onClick = onRefresh) { Text("Recargar la lista") }
                }
                if (isBusy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            Button(
                enabled = !isBusy && !conflict,
                onClick = {
                    if (!isBusy) {
                        // The isBusy check above stops a second quick tap from launching a
                        // duplicate archive before recomposition disables the button. The confirm
                        // button also stays disabled while a conflict is shown.
                        isBusy = true
                        error = null
                        scope.launch { archive() }
                    }
                }
            ) { Text("Archivar") }
        },
        dismissButton = {
            TextButton(enabled = !isBusy, onClick = onDismiss) { Text("Cancelar") }
        }
    )
}

/**
 * Gives a service's actions menu an accessibility label that includes the service's reference, so
 * each menu in a list is distinguishable.
 */
private fun SemanticsPropertyReceiver.serviceMenuDescription(service: PassengerService) {
    contentDescription = "Acciones del servicio ${service.reference}"
}
