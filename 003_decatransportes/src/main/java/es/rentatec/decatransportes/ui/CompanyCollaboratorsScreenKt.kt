package es.rentatec.decatransportes.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CollaboratorMutation
import es.rentatec.decatransportes.model.CompanyCollaborator

// Confirmation dialog that archives a collaborator; the mutation is rebuilt when company, token or record change.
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
    // Work launched from this scope is cancelled once the dialog leaves composition.
    val scope = rememberCoroutineScope()
    val pending = remember(companyId, token, record) {
        CollaboratorMutation.archive(companyId, record)
    }
    // These three states are not keyed, so they keep their values when the record changes and only
    // the pending mutation is rebuilt.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The confirm button and the dialog text share this flag; the text also gets onRefresh.
    val conflict = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { dismissArchiveDialog(onDismiss, busy) },
        confirmButton = { ArchiveConfirmButton(scope, onSaved, api, token, pending, busy, error, conflict) },
        dismissButton = { ArchiveDismissButton(onDismiss, busy) },
        title = { DialogTitle(RentaTecText.CollaboratorsArchiveTitle) },
        text = {
            ArchiveDialogText(
                record,
                onRefresh,
                error,
                conflict,
                busy
            )
        }
    )
}
