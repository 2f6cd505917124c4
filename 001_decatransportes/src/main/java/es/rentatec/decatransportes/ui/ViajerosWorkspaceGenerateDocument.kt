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

private suspend fun generateDocument(
    req: CreateDocumentRequest,
    company: CompanyAccess,
    linkedService: PassengerService,
    saveMutex: Mutex,
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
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
    // Stays false while the Canarias sync and the flush run, so a failure in either shows the
    // message but does not bump reloadKey.
    var shouldReloadAfterFailure = false
    try {
        // The Canarias sync runs only when the request carries Canarias data, and it runs before
        // the flush.
        if (req.canarias != null) withContext(Dispatchers.IO) { syncCanariasService(api, token, company) }
        flushLatest(
            snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData, saveMutex,
            quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime,
            databaseSaveWarningShown, reservationView, reservationRetryKey, company.companyId
        )
        // Cleared before the load begins, so this company is no longer marked as database-ready
        // while generation runs.
        databaseReadyCompanyId.longValue = 0L
        saveState.value = "loading"
        // Desde aquí la ficha se recarga al terminar, tanto si falla como si no.
        shouldReloadAfterFailure = true
        // Un servicio Canarias pendiente que difiere del local se guarda antes como planificado.
        val pendingCanarias = pendingCanariasService.value
        val localForGeneration = opsData.value.services.firstOrNull { it.id == linkedService.id }
        // True only when a Canarias service is pending and the local copy differs from
        // linkedService; a missing local copy also counts, because null never equals
        // linkedService.
        val servicePlannedForCanarias = pendingCanarias != null && localForGeneration != linkedService
        if (servicePlannedForCanarias) {
            // Stores linkedService with PLANNED status in the local data and saves that snapshot.
            // The wait flag is set only when the service belongs to a trip group (tripGroupId >
            // 0).
            opsData.value = PassengerOpsStore.upsertService(
                company.companyId,
                opsData.value,
                linkedService.copy(status = PassengerServiceStatus.PLANNED),
            )
            persistSnapshot(
                saveMutex = saveMutex,
                snapshotConflict = snapshotConflict,
                companyId = companyId,
                showSnapshotConflictDialog = showSnapshotConflictDialog,
                opsData = opsData,
                quoteAcceptanceInFlight = quoteAcceptanceInFlight,
                collaboratorTransferPaused = collaboratorTransferPaused,
                api = api,
                token = token,
                saveState = saveState,
                lastSavedData = lastSavedData,
                lastSavedTime = lastSavedTime,
                databaseSaveWarningShown = databaseSaveWarningShown,
                reservationView = reservationView,
                reservationRetryKey = reservationRetryKey,
                next = opsData.value,
                userCompanyId = company.companyId,
                waitForReservationAuthority = linkedService.tripGroupId > 0L,
            )
        }

        // Reads the server state while holding saveMutex, the same lock handed to flushLatest and
        // persistSnapshot, so this read never overlaps another holder of that lock.
        val fresh = saveMutex.withLock {
            withContext(Dispatchers.IO) { fetchPassengerOpsData(api, token, company) }
        }
        // error() throws IllegalStateException, which the generic catch below turns into the
        // failure message.
        val freshService = fresh.services.firstOrNull { it.id == linkedService.id }
            ?: error("El servicio ya no está disponible. Recarga y revisa la ficha.")
        // After the PLANNED save above, the server copy must show PLANNED rather than the status
        // linkedService was opened with.
        val expectedStatus = if (servicePlannedForCanarias) PassengerServiceStatus.PLANNED else linkedService.status
        // Every check must pass. If another device already linked a document, decaDocumentId > 0
        // and generation stops. A blank mobileRevision or a form that no longer matches req also
        // stops it.
        val serviceUnchanged = freshService.decaDocumentId <= 0L &&
            freshService.status == expectedStatus &&
            freshService.tripGroupId == linkedService.tripGroupId &&
            freshService.mobileRevision.isNotBlank() &&
            serviceFormMatchesRequest(freshService, req, null)
        if (!serviceUnchanged) {
            error("El servicio cambió. Recarga y revisa la ficha antes de generar la hoja.")
        }
        // Sends both the freshly read service and linkedService, so the request carries the server
        // copy and the copy the user edited.
        val document = withContext(Dispatchers.IO) {
            api.createDocument(token, req, freshService, linkedService)
        }

        // Puts the new document first; distinctBy keeps the first of each id, so an older entry
        // with the same id is dropped.
        documents.value = (listOf(document) + documents.value).distinctBy { it.id }
        // Clears the pending ids, draft and revision only after the document exists, then switches
        // to the documents screen.
        pendingDecaServiceId.longValue = 0L
        pendingCanariasService.value = null
        draft.value = null
        revision.value = null
        screen.value = "documents"
        // Only the statuses "review" and "invalid" add the Clientes warning, and the same flag is
        // passed as the message's error argument.
        val clientNeedsReview = document.clientRegistrationStatus in setOf("review", "invalid")
        showMessage(
            message,
            error,
            "Hoja DeCA #${document.id} generada y vinculada al servicio." +
                if (clientNeedsReview) " Revisa Clientes: hay una ficha ambigua o un NIF no permite identificar al cliente." else "",
            clientNeedsReview
        )
    } catch (throwable: CancellationException) {
        // Rethrowing lets coroutine cancellation reach the caller instead of being shown as a
        // failure; the finally block still runs.
        throw throwable
    } catch (throwable: Exception) {
        showMessage(
            message,
            error,
            "No se pudo confirmar toda la generación. Recarga la ficha y comprueba su DeCA antes de reintentar. ${throwable.message.orEmpty()}",
            true
        )
    } finally {
        // Bumps reloadKey only once the flush has finished, whether generation then succeeded or
        // failed; busy is always cleared.
        if (shouldReloadAfterFailure) reloadKey.intValue += 1
        busy.value = false
    }
}
