/*
 * Gates and opens the rectification of a DECA sheet, fetches further sheets for the selected
 * company, and draws the save and reload bar. None of these functions owns state: they read and
 * write MutableState holders supplied by the caller through small getter and setter helpers.
 * Rectification opens the "new" screen only when three things hold: services have been loaded for
 * the selected company, the operations data matches its last saved copy, and the sheet's link to a
 * service can be resolved. Loading more sheets is guarded by a flag and by documentsMutex, so
 * results that arrive after the user switches company are discarded.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Holds the handler that starts a document rectification, the action that loads more documents,
// and the status bar composable.
private fun rectifyDocument(
    documents: MutableState<List<DecaDocument>>,
    opsData: MutableState<PassengerOpsData>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
    d: DecaDocument
) {
    // Maps each sheet id to the id it replaces. revisionServiceLink then classifies d from this
    // map and from the set of sheet ids that services reference.
    val replacesById = documentList(documents).associate { it.id to it.replacesDocumentId }
    // Services whose decaDocumentId is zero or negative are left out, so they never make a sheet
    // count as linked.
    val linkedDocumentIds = opsDataValue(opsData).services.mapNotNull { service -> service.decaDocumentId.takeIf { it > 0L } }.toSet()
    val linkStatus = revisionServiceLink(d.id, replacesById, linkedDocumentIds)
    when {
        // The first matching branch wins. A load still running, or a database prepared for another
        // company, is reported before unsaved changes, Canarias data or link status.
        busyValue(busy) || databaseReadyCompanyIdValue(databaseReadyCompanyId) != companyIdValue(companyId) -> {
            showMessage(message, error, "Espera a que termine la carga de servicios antes de rectificar.", true)
        }
        // Any snapshot conflict, or any difference between the current operations data and the
        // last saved copy, blocks rectification. This keeps the draft from being built from
        // unsaved edits.
        snapshotConflictValue(snapshotConflict) ||
            opsDataValue(opsData) != lastSavedDataValue(lastSavedData) -> {
            showMessage(message, error, "Primero guarda o recarga la operativa antes de rectificar.", true)
        }
        !d.canariasKnown -> {
            showMessage(message, error, "No se pueden comprobar los datos de Canarias de esta hoja. Actualiza el servidor antes de rectificar.", true)
        }
        linkStatus == RevisionServiceLink.LINKED -> {
            // A LINKED status does not by itself ensure that a service points at d.id. When no
            // service does, the user is asked to reload instead of getting a draft.
            val service = opsDataValue(opsData).services.firstOrNull { it.decaDocumentId == d.id }
            if (service == null) {
                showMessage(message, error, "La hoja vigente no coincide con el servicio cargado. Recarga Servicios antes de rectificar.", true)
            } else {
                // Records the owning service and clears any pending Canarias service. The draft is
                // then seeded from the service rather than from d, while d becomes the revision
                // being replaced.
                setPendingDecaServiceId(pendingDecaServiceId, service.id)
                setPendingCanariasService(pendingCanariasService, null)
                setDraft(draft, service.toDecaDraft())
                setRevision(revision, d)
                setScreen(screen, "new")
            }
        }
        // UNKNOWN means the loaded list is too short to follow the sheet's history, so the message
        // points to loading more sheets.
        linkStatus == RevisionServiceLink.UNKNOWN -> {
            showMessage(message, error, "No se ha podido comprobar todo el historial de esta hoja. Usa 'Cargar más hojas' y vuelve a intentarlo.", true)
        }
        else -> {
            // With no linked service, the sheet itself serves as both the draft and the revision.
            setDraft(draft, d)
            setRevision(revision, d)
            setScreen(screen, "new")
        }
    }
}

private fun loadMoreDocuments(
    company: CompanyAccess,
    scope: CoroutineScope,
    loadingMoreDocuments: MutableState<Boolean>,
    documentsMutex: Mutex,
    documents: MutableState<List<DecaDocument>>,
    companyId: MutableState<Long>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    api: DecaApiClient,
    token: String
) {
    // The flag is set before the coroutine starts, so a second call made while a load is running
    // returns at once.
    if (loadingMoreDocumentsValue(loadingMoreDocuments)) return
    // Captures the company at call time. Every later step compares it with the current selection.
    val targetCompanyId = company.companyId
    setLoadingMoreDocuments(loadingMoreDocuments, true)
    scope.launch {
        try {
            // The network fetch runs outside the mutex, so waiting on it does not hold up other
            // updates to the document list.
            val loadedDocuments = api.documents()
            documentsMutex.withLock {
                // Results are dropped when the selected company changed while loading.
                if (companyIdValue(companyId) == targetCompanyId) {
                    val current = documentList(documents)
                    // Example: current ids {12, 10} and loaded ids {12, 11, 10, 9}, all for this
                    // company, give additional {11, 9}. The merged list is then 12, 11, 10, 9.
                    // Loaded sheets from other companies are ignored.
                    val currentIds = current.asSequence().filter { it.companyId == targetCompanyId }.map { it.id }.toSet()
                    val additional = loadedDocuments.filter { it.companyId == targetCompanyId && it.id !in currentIds }
                    if (additional.isEmpty()) {
                        showMessage(message, error, "No hay más hojas para cargar.", false)
                    } else {
                        // distinctBy keeps the first entry for each id, so current entries win
                        // over loaded ones. Sorting puts the highest id first.
                        documents.value = (current + additional).distinctBy { it.id }.sortedByDescending { it.id }
                        showMessage(message, error, "Se han cargado ${additional.size} hojas anteriores.", false)
                    }
                }
            }
        } catch (t: Throwable) {
            // The error is shown only if the same company is still selected, and this check is
            // made under the mutex.
            if (documentsMutex.withLock { companyIdValue(companyId) == targetCompanyId }) {
                showMessage(message, error, t.message ?: "No se han podido cargar más hojas.", true)
            }
        } finally {
            // The loading flag is cleared only while the company captured at the start is still
            // selected.
            if (companyIdValue(companyId) == targetCompanyId) {
                setLoadingMoreDocuments(loadingMoreDocuments, false)
            }
        }
    }
}

@Composable
private fun ViajerosStatus(
    company: CompanyAccess,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    saveRetryKey: MutableIntState,
    scope: CoroutineScope,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    api: DecaApiClient,
    token: String,
    companyId: MutableState<Long>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reloadKey: MutableIntState,
    modifier: Modifier,
    compact: Boolean,
    saveMutex: Mutex,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    reservationView: MutableState<String>,
    reservationRetryKey: MutableIntState
) {
    // Without an active subscription, only a muted label is shown and no sync controls appear.
    if (company.subscriptionActive) {
        DatabaseSyncBar(
            saveStateText(saveState),
            lastSavedTimeText(lastSavedTime),
            {
                // On retry, a snapshot conflict opens its dialog. If the database is ready for
                // this company, saveRetryKey is incremented (3 becomes 4). Otherwise a full reload
                // runs.
                when {
                    snapshotConflictValue(snapshotConflict) -> setShowSnapshotConflictDialog(showSnapshotConflictDialog, true)
                    databaseReadyCompanyIdValue(databaseReadyCompanyId) == companyIdValue(companyId) -> setSaveRetryKey(saveRetryKey, saveRetryKeyValue(saveRetryKey) + 1)
                    else -> reloadSafely(scope, snapshotConflict, showSnapshotConflictDialog, busy, message, error, databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, reloadKey)
                }
            },
            {
                // The second action always goes through reloadSafely, whatever the save state.
                reloadSafely(scope, snapshotConflict, showSnapshotConflictDialog, busy, message, error, databaseReadyCompanyId, companyId, lastSavedData, opsData, saveMutex, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, reloadKey)
            },
            modifier,
            compact
        )
    } else {
        Text("Empresa y suscripción", modifier = modifier, color = textMuted, fontSize = 12.sp)
    }
}
