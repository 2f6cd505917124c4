package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyCollaborator

@Composable
fun CollaboratorEditorDialog(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    initial: CompanyCollaborator,
    onDismiss: () -> Unit,
    onSaved: (CompanyCollaborator) -> Unit,
) {
    // Coroutines started from this scope are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // The draft and pending edit start over when the company, token or collaborator changes.
    var draft by remember(companyId, token, initial.id) { mutableStateOf(initial) }
    var pending by remember(companyId, token, initial.id) { mutableStateOf<CompanyCollaborator?>(null) }
    // Unlike draft and pending, these four flags are not keyed, so a running save, an error, a
    // stale prompt or an uncertain outcome carries over when companyId, token or initial.id
    // changes.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var staleConfirm by remember { mutableStateOf(false) }
    var saveOutcomeUncertain by remember { mutableStateOf(false) }

    // Fields stay locked while a save runs and while its result is unknown, so the draft cannot
    // change under an outstanding request.
    val fieldsEnabled = !saving && !saveOutcomeUncertain

    AlertDialog(
        onDismissRequest = {
            editorDialogDismiss(onDismiss, saving)
        },
        confirmButton = {
            editorDialogConfirmButton(draft, pending, companyId, scope, onSaved, api, token, saving, staleConfirm, error, saveOutcomeUncertain)
        },
        dismissButton = {
            editorDialogDismissButton(onDismiss, saving)
        },
        title = { editorDialogTitle(initial) },
        text = {
            editorDialogBody(fieldsEnabled, draft, initial, scope, api, token, companyId, pending, error, saveOutcomeUncertain, staleConfirm, saving)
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
        label = { textFieldLabel(label) },
        singleLine = true,
        enabled = enabled,
        modifier = modifier,
    )
}
