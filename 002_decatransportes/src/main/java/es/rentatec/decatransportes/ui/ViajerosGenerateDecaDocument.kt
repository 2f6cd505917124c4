/*
 * Generates a DeCA document for a passenger service and keeps the screen's local and server state
 * in step. The suspend function marks the screen busy, may sync the Canarias service, and flushes
 * the local snapshot. When a Canarias service is pending and the stored copy differs, it also
 * saves the service as PLANNED. It then reloads fresh data under the save mutex and checks that
 * the service still fits the request before creating the document. Success updates the document
 * list and clears pending state; any other failure becomes an error message, and the finally block
 * handles the reload and busy flag.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.PassengerOpsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private suspend fun generateDecaDocument(
    req: CreateDocumentRequest,
    company: CompanyAccess,
    linkedService: PassengerService,
    saveMutex: Mutex,
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    snapshotConflict: MutableState<Boolean>,
    companyIdState: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData?>,
    opsData: MutableState<PassengerOpsData>,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String?>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    databaseReadyCompanyId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    documents: MutableState<List<DecaDocument>>,
    pendingDecaServiceId: MutableLongState,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
    reloadKey: MutableIntState
) {
    busy.value = true
    // Set once the local snapshot has been flushed; from then on the workspace reloads afterwards.
    var needsReload = false
    try {
        // The Canarias sync runs on the IO dispatcher and only when the request carries Canarias
        // data.
        if (req.canarias != null) withContext(Dispatchers.IO) {
            syncCanariasService(api, token, company)
        }
        flushLatest(snapshotConflict, companyIdState, showSnapshotConflictDialog, lastSavedData, opsData, saveMutex, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, company.companyId)
        // A ready company id of zero and the "loading" save state mark the workspace as not ready
        // while generation runs.
        databaseReadyCompanyId.longValue = 0L
        saveState.value = "loading"
        needsReload = true
        // This is false when nothing is pending. It is true when a service is pending and the
        // stored copy differs from linkedService, which includes a missing copy, because null
        // never equals linkedService.
        val plannedChanged = pendingCanariasService.value != null && opsData.value.services.firstOrNull { it.id == linkedService.id } != linkedService
        if (plannedChanged) {
            val pending = linkedService.copy(status = PassengerServiceStatus.PLANNED)
            opsData.value = PassengerOpsStore.upsertService(company.companyId, opsData.value, pending)
            persistSnapshot(saveMutex, snapshotConflict, companyIdState, showSnapshotConflictDialog, opsData, api, token, saveState, lastSavedData, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, opsData.value, company.companyId, linkedService.tripGroupId > 0L)
        }
        // The fresh read holds saveMutex, so it cannot overlap a snapshot save that uses the same
        // lock.
        val fresh = saveMutex.withLock {
            withContext(Dispatchers.IO) { loadFreshOpsData(api, token, company) }
        }
        val current = fresh.services.firstOrNull { it.id == linkedService.id }
        check(current != null) { "El servicio ya no está disponible. Recarga y revisa la ficha." }
        // The service must have no linked document yet (id zero or less). Its status must be
        // PLANNED if it was just rewritten, or otherwise the original status. Its trip group must
        // be unchanged, it must have a mobile revision, and its form must match the request. A
        // failed check throws and reaches the generic catch.
        check(
            current.decaDocumentId <= 0L &&
                current.status == (if (plannedChanged) PassengerServiceStatus.PLANNED else linkedService.status) &&
                current.tripGroupId == linkedService.tripGroupId &&
                current.mobileRevision.isNotBlank() &&
                serviceFormMatchesRequest(current, req, null)
        ) { "El servicio cambió. Recarga y revisa la ficha antes de generar la hoja." }
        val doc = withContext(Dispatchers.IO) { createDecaDocument(api, token, req, current, linkedService) }
        // The new document goes first, and distinctBy keeps the first element for each id, so it
        // replaces any older entry with the same id.
        documents.value = (listOf(doc) + documents.value).distinctBy { it.id }
        pendingDecaServiceId.longValue = 0L
        pendingCanariasService.value = null
        draft.value = null
        revision.value = null
        screen.value = "documents"
        // A "review" or "invalid" client status adds a warning to the message and sends it flagged
        // as an error.
        val customerReviewNeeded = doc.clientRegistrationStatus in setOf("review", "invalid")
        showMessage(message, error, "Hoja DeCA #${doc.id} generada y vinculada al servicio." +
            if (customerReviewNeeded) " Revisa Clientes: hay una ficha ambigua o un NIF no permite identificar al cliente." else "",
            customerReviewNeeded)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that the coroutine stops normally instead of showing a
        // failure message.
        throw e
    } catch (e: Exception) {
        showMessage(message, error, "No se pudo confirmar toda la generación. Recarga la ficha y comprueba su DeCA antes de reintentar. ${e.message ?: ""}", true)
    } finally {
        // The reload key is bumped only when flushLatest has finished, so a failed flush triggers
        // no reload.
        if (needsReload) reloadKey.intValue += 1
        busy.value = false
    }
}
