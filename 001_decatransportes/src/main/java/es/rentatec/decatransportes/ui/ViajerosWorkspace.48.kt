package es.rentatec.decatransportes.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import es.rentatec.decatransportes.api.DecaApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Save button that hands every piece of workspace state to saveAction. Its label and enabled flag
 * both follow busy, so the button shows "Guardando" and cannot be pressed while a save is in
 * progress.
 */
@Composable
private fun saveButton(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    companyId: MutableState<Long?>,
    saveState: MutableState<DecaClient?>,
    saveMutex: Mutex,
    api: DecaApiClient,
    token: String,
    documents: MutableState<List<ClientDocument>>,
    opsData: MutableState<OperationalSnapshot?>,
    lastSavedData: MutableState<Map<Long, OperationalSnapshot>>,
    databaseReadyCompanyId: MutableLongState,
    directoryReadyCompanyId: MutableLongState,
    databaseSaveWarningShown: MutableState<List<Long>>,
    directorySyncWarningShown: MutableState<List<Long>>,
    servicesSyncWarningShown: MutableState<List<DocumentServiceWarningKey>>,
    lastSavedTime: MutableState<Map<Long, Long>>,
    savedVehicles: MutableState<List<Vehicle>>,
    savedContractors: MutableState<List<Contractor>>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<CanariasServiceData?>,
    serviceSeed: MutableState<Map<Long, Uuid8Generator>>,
    incidentRetrySeed: MutableState<Map<Long, Uuid8Generator>>,
    draft: MutableState<ClientDraft>,
    revision: MutableState<Long>,
    snapshotConflict: MutableState<Map<Long, OperationalSnapshot>>,
    documentOperationNeedsReview: MutableState<Boolean>,
    clientOperationNeedsReview: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<String?>
) {
    // The click handler is cached across recompositions and rebuilt only when one of the listed
    // keys changes. It passes the state holders themselves, not their values, so saveAction reads
    // current values when the button is clicked.
    TextButton(
        onClick = remember(
            scope, saveState, saveMutex, api, token, documents, opsData, lastSavedData,
            databaseReadyCompanyId, lastSavedTime, serviceSeed, incidentRetrySeed, snapshotConflict,
            documentOperationNeedsReview, clientOperationNeedsReview, showSnapshotConflictDialog
        ) {
            {
                saveAction(
                    scope = scope,
                    busy = busy,
                    companyId = companyId,
                    saveState = saveState,
                    saveMutex = saveMutex,
                    api = api,
                    token = token,
                    documents = documents,
                    opsData = opsData,
                    lastSavedData = lastSavedData,
                    databaseReadyCompanyId = databaseReadyCompanyId,
                    directoryReadyCompanyId = directoryReadyCompanyId,
                    databaseSaveWarningShown = databaseSaveWarningShown,
                    directorySyncWarningShown = directorySyncWarningShown,
                    servicesSyncWarningShown = servicesSyncWarningShown,
                    lastSavedTime = lastSavedTime,
                    savedVehicles = savedVehicles,
                    savedContractors = savedContractors,
                    pendingDecaServiceId = pendingDecaServiceId,
                    pendingCanariasService = pendingCanariasService,
                    serviceSeed = serviceSeed,
                    incidentRetrySeed = incidentRetrySeed,
                    draft = draft,
                    revision = revision,
                    snapshotConflict = snapshotConflict,
                    documentOperationNeedsReview = documentOperationNeedsReview,
                    clientOperationNeedsReview = clientOperationNeedsReview,
                    showSnapshotConflictDialog = showSnapshotConflictDialog,
                    message = message,
                    error = error
                )
            }
        },
        enabled = !busy.value
    ) {
        Text(if (busy.value) "Guardando" else "Guardar")
    }
}

@Composable
private fun snapshotConflictDismissButton(
    showSnapshotConflictDialog: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    // Closing the dialog only hides it and leaves local edits and conflict state in place. It is
    // disabled while busy so the dialog cannot be dismissed during a save.
    TextButton(
        onClick = { showSnapshotConflictDialog.value = false },
        enabled = !busy.value
    ) { Text("Conservar aquí") }
}

// Title of the conflict dialog; a client save needing review takes precedence over a document one.
@Composable
private fun operationStatusShortText(
    clientOperationNeedsReview: MutableState<Boolean>,
    documentOperationNeedsReview: MutableState<Boolean>
) {
    Text(
        when {
            clientOperationNeedsReview.value -> "Comprueba el guardado del cliente"
            documentOperationNeedsReview.value -> "Revisa el estado del servicio"
            else -> "La operativa cambió en otro dispositivo"
        }
    )
}

/**
 * Body text of the conflict dialog. The order of the checks must match operationStatusShortText so
 * the title and body always describe the same case.
 */
@Composable
private fun operationStatusText(
    clientOperationNeedsReview: MutableState<Boolean>,
    documentOperationNeedsReview: MutableState<Boolean>
) {
    Text(
        when {
            // An unconfirmed client save may still have reached the server, so the text tells the
            // user to reload before retrying rather than resending.
            clientOperationNeedsReview.value ->
                "El servidor podría haber guardado el cliente aunque no llegara la confirmación. " +
                    "El guardado automático está detenido. Recarga la agenda para comprobarlo " +
                    "antes de reintentar; el formulario del cliente conserva lo que has escrito."
            // A partially verified document operation: reloading would drop unsaved local changes,
            // so the user is told to check the data first.
            documentOperationNeedsReview.value ->
                "No se ha podido comprobar toda la operación. Algunos datos podrían estar guardados. " +
                    "El guardado automático está detenido y tus cambios siguen aquí. Comprueba los datos " +
                    "antes de recargar; al recargar se descartarán los cambios locales no guardados."
            else ->
                "El servidor conserva cambios más recientes. El guardado automático está detenido " +
                    "para protegerlos. Puedes conservar tus cambios aquí o recargar el servidor. Al " +
                    "recargar se descartarán los cambios locales que todavía no estaban guardados."
        }
    )
}
