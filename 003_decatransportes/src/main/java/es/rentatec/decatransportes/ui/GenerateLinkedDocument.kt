/*
 * Generates a DeCA document linked to one passenger service and updates the screen state that
 * Compose observes. A single suspend function runs the steps in order. It fetches Canarias data
 * when the request needs it, flushes pending edits, and may replan and persist the service. It
 * then re-reads fresh operations data and checks that the service still matches the request before
 * asking the API for the document. `saveMutex` keeps that fresh read from overlapping snapshot
 * saves, and `busy` stays true for the whole run.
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

/**
 * Failures are reported through `message` and `error`, not thrown; only cancellation propagates to
 * the caller.
 */
private suspend fun generateLinkedDocument(req: CreateDocumentRequest, company: CompanyAccess, linkedService: PassengerService, saveMutex: Mutex, busy: MutableState<Boolean>, api: DecaApiClient, token: String, snapshotConflict: MutableState<Boolean>, companyId: MutableState<Long>, showSnapshotConflictDialog: MutableState<Boolean>, lastSavedData: MutableState<PassengerOpsData>, opsData: MutableState<PassengerOpsData>, quoteAcceptanceInFlight: MutableState<Boolean>, collaboratorTransferPaused: MutableState<Boolean>, saveState: MutableState<String>, lastSavedTime: MutableState<String>, databaseSaveWarningShown: MutableState<Boolean>, reservationView: MutableState<CircuitReservationView?>, reservationRetryKey: MutableIntState, databaseReadyCompanyId: MutableLongState, pendingCanariasService: MutableState<PassengerService?>, documents: MutableState<List<DecaDocument>>, pendingDecaServiceId: MutableLongState, draft: MutableState<DecaDocument?>, revision: MutableState<DecaDocument?>, screen: MutableState<String>, message: MutableState<String>, error: MutableState<Boolean>, reloadKey: MutableIntState) {
    busy.value = true
    // Stays false until the flush succeeds, so an early failure bumps no reload.
    var reloadNeeded = false
    try {
        // Runs only when the request has a Canarias section; the network work runs on the IO
        // dispatcher.
        if (req.canarias != null) withContext(Dispatchers.IO) { fetchCanariasData(api, token, company) }
        // Saves the latest edits before any data is read back, so the fresh copy includes them.
        flushLatest(
            snapshotConflict,
            companyId,
            showSnapshotConflictDialog,
            lastSavedData,
            opsData,
            saveMutex,
            quoteAcceptanceInFlight,
            collaboratorTransferPaused,
            api,
            token,
            saveState,
            lastSavedTime,
            databaseSaveWarningShown,
            reservationView,
            reservationRetryKey,
            company.companyId
        )
        // A partir de aqui los datos se recargan al terminar, haya error o no.
        databaseReadyCompanyId.longValue = 0L
        // Together with the zeroed company id, this marks the data as not ready until the reload
        // that `finally` triggers.
        saveState.value = "loading"
        reloadNeeded = true
        // Si el servicio pendiente de Canarias difiere del guardado, se vuelve a planificar y se guarda antes de generar la hoja.
        val replanned = pendingCanariasService.value != null && opsData.value.services.firstOrNull { it.id == linkedService.id } != linkedService
        // Also true when the service is missing from `opsData`, because a null lookup never equals
        // `linkedService`.
        if (replanned) {
            // Clearing the document id and the issued flag lets the later `decaDocumentId <= 0`
            // check pass for a replanned service.
            val planned = linkedService.copy(status = PassengerServiceStatus.PLANNED, decaDocumentId = 0L, decaIssued = false)
            opsData.value = PassengerOpsStore.upsertService(company.companyId, opsData.value, planned)
            // The last argument is true only when the service belongs to a trip group
            // (`tripGroupId > 0`).
            persistSnapshot(saveMutex, snapshotConflict, companyId, showSnapshotConflictDialog, opsData, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedData, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, opsData.value, company.companyId, linkedService.tripGroupId > 0L)
        }
        // Holding the lock while reading keeps a snapshot save from interleaving with the read.
        val fresh = saveMutex.withLock { withContext(Dispatchers.IO) { fetchFreshOpsData(api, token, company) } }
        val service = fresh.services.firstOrNull { it.id == linkedService.id } ?: throw IllegalStateException("El servicio ya no está disponible. Recarga y revisa la ficha.")
        // On failure this throws `IllegalStateException`, and its text is appended to the failure
        // message. The expected status is `PLANNED` after a replan, otherwise the caller's status.
        check(service.decaDocumentId <= 0 && service.status == (if (replanned) PassengerServiceStatus.PLANNED else linkedService.status) && service.tripGroupId == linkedService.tripGroupId && service.mobileRevision.isNotBlank() && serviceFormMatchesRequest(service, req, null)) { "El servicio cambió. Recarga y revisa la ficha antes de generar la hoja." }
        val document = withContext(Dispatchers.IO) { requestDocument(api, token, req, service, linkedService) }
        // `distinctBy` keeps the first match, so the new document replaces an older entry with the
        // same id.
        documents.value = (listOf(document) + documents.value).distinctBy { it.id }
        // Pending state is cleared only after success, so a failed run keeps the draft for a
        // retry.
        pendingDecaServiceId.longValue = 0L
        pendingCanariasService.value = null
        draft.value = null
        revision.value = null
        screen.value = "documents"
        // A client status of "review" or "invalid" adds the Clients note and is passed on as the
        // message's error flag.
        val warning = document.clientRegistrationStatus in setOf("review", "invalid")
        showMessage(message, error, "Hoja DeCA #${document.id} generada y vinculada al servicio.${if (warning) " Revisa Clientes: hay una ficha ambigua o un NIF no permite identificar al cliente." else ""}", warning)
    } catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) { showMessage(message, error, "No se pudo confirmar toda la generación. Recarga la ficha y comprueba su DeCA antes de reintentar. ${failure.message ?: ""}", true) } finally { if (reloadNeeded) reloadKey.intValue = reloadKey.intValue + 1; busy.value = false }
}
