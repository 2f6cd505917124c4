/*
 * Confirms a passenger service and creates its DeCA document in one guarded sequence. It
 * optionally prepares Canarias data, flushes pending edits, and persists the service as planned
 * with no linked document. It then re-reads the server copy under the save mutex and creates the
 * document only if that copy still matches the request. Results go back through the Compose state
 * holders passed in. Two local flags decide in finally whether services are reloaded or the saved
 * snapshot is flagged for review.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CanariasDetails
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private suspend fun generateDeca(
    canarias: CanariasDetails?, company: CompanyAccess, candidate: PassengerService,
    saveMutex: Mutex, request: CreateDocumentRequest, shouldNotifyDriver: Boolean,
    api: DecaApiClient, token: String, snapshotConflict: MutableState<Boolean>,
    companyIdState: MutableState<Long>, showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>, opsData: MutableState<PassengerOpsData>,
    quoteAcceptanceInFlight: MutableState<Boolean>, collaboratorTransferPaused: MutableState<Boolean>,
    saveState: MutableState<String>, lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>, reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState, databaseReadyCompanyId: MutableLongState,
    documents: MutableState<List<DecaDocument>>, message: MutableState<String>,
    error: MutableState<Boolean>, serviceSeed: MutableState<PassengerService?>,
    reloadKey: MutableIntState, documentOperationNeedsReview: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Set as steps succeed. In finally, shouldReloadServices takes precedence over
    // shouldRequireReview.
    var shouldReloadServices = false
    var shouldRequireReview = false
    try {
        if (canarias != null) withContext(Dispatchers.IO) { prepareCanarias(api, token, company) }
        val companyId = company.companyId
        flushLatest(snapshotConflict,companyIdState,showSnapshotConflictDialog,lastSavedData,opsData,saveMutex,quoteAcceptanceInFlight,collaboratorTransferPaused,api,token,saveState,lastSavedTime,databaseSaveWarningShown,reservationView,reservationRetryKey,companyId)
        // Stays 0 while the operation runs. Only the review path in finally sets it back to this
        // company's id.
        databaseReadyCompanyId.longValue = 0L
        saveState.value = "loading"
        // Clears any document link and the driver-notified flag, so the stored service starts
        // without a stale document.
        val planned = candidate.copy(status=PassengerServiceStatus.PLANNED,decaDocumentId=0L,driverNotified=false)
        opsData.value = PassengerOpsStore.upsertService(company.companyId, opsData.value, planned)
        // From here on, a failure leaves a persisted planned snapshot with no document, so finally
        // raises the review dialog.
        shouldRequireReview = true
        val marked = opsData.value
        // The last argument is true only when the candidate belongs to a trip group (tripGroupId >
        // 0).
        persistSnapshot(saveMutex,snapshotConflict,companyIdState,showSnapshotConflictDialog,opsData,quoteAcceptanceInFlight,collaboratorTransferPaused,api,token,saveState,lastSavedData,lastSavedTime,databaseSaveWarningShown,reservationView,reservationRetryKey,marked,companyId,candidate.tripGroupId>0L)
        // Reads under the same mutex used for saving, so the fetch cannot interleave with a
        // snapshot write.
        val fresh = saveMutex.withLock { withContext(Dispatchers.IO) { fetchFresh(api,token,company) } }
        val current = fresh.services.firstOrNull { it.id == candidate.id }
            ?: throw IllegalStateException("El servicio ya no está disponible. Recarga y revisa la ficha.")
        // Rejects the server copy if it is no longer planned, already has a document, changed trip
        // group, has a blank mobileRevision, or no longer matches the request form. Any of these
        // throws into the outer catch before a document is created.
        if (current.status != PassengerServiceStatus.PLANNED || current.decaDocumentId > 0 ||
            current.tripGroupId != candidate.tripGroupId || current.mobileRevision.isBlank() ||
            !serviceFormMatchesRequest(current,request,null))
            throw IllegalStateException("El servicio cambió. Recarga y revisa la ficha antes de confirmar.")
        val document = withContext(Dispatchers.IO) { createDocument(api,token,current,request,canarias) }
        // The new document is placed first, and distinctBy keeps the first occurrence, so it
        // replaces any older entry with the same id.
        documents.value = (listOf(document)+documents.value).distinctBy { it.id }
        // Once a document exists, finally reloads services instead of flagging review, even if the
        // driver notice fails.
        shouldReloadServices = true
        // For example, a status of "invalid" appends the Clientes warning and marks the message as
        // an error.
        val customerWarning = document.clientRegistrationStatus in setOf("review","invalid")
        val successMessage = "Servicio confirmado y DeCA #${document.id} generado y vinculado." +
            if (customerWarning) " Revisa Clientes: hay una ficha ambigua o un NIF no permite identificar al cliente." else ""
        if (!shouldNotifyDriver) showMessage(message, error, successMessage, customerWarning)
        else try {
            val notified = withContext(Dispatchers.IO) { deliverNotification(api,token,company,candidate,document) }
            // The message is marked as an error when the driver was not notified or the customer
            // warning applies.
            showMessage(message, error, if (notified) successMessage else "$successMessage El conductor no tiene notificaciones activas.", !notified || customerWarning)
        } catch(e:CancellationException){throw e} catch(e:Exception){
            showMessage(message, error, "$successMessage No se pudo enviar el aviso al conductor: ${e.message.orEmpty()}", true)
        }
    } catch(e:CancellationException){throw e} catch(e:Exception){
        // The candidate is put back in serviceSeed before the failure message is shown.
        serviceSeed.value = candidate
        showMessage(message, error, "No se pudo confirmar toda la operación. Comprueba el servicio y su DeCA antes de reintentar. ${e.message.orEmpty()}", true)
    } finally {
        // A created document reloads the services; a saved snapshot without a document is flagged for review.
        when {
            shouldReloadServices -> reloadKey.intValue = reloadKey.intValue+1
            shouldRequireReview -> {
                snapshotConflict.value = true
                documentOperationNeedsReview.value = true
                databaseReadyCompanyId.longValue = company.companyId
                saveState.value = "error"
                showSnapshotConflictDialog.value = true
            }
        }
        // Runs on every exit, including cancellation.
        busy.value = false
    }
}
