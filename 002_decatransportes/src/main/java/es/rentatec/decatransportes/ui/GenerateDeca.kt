/*
 * Confirms a passenger service and creates its linked DeCA document as one guarded sequence. It
 * optionally syncs Canarias data, flushes pending edits, stores the service as planned, reloads
 * fresh data under the save mutex, and creates the document only if the reloaded service still
 * matches the request. The Compose state holders passed in carry progress, messages and conflict
 * flags back to the screen. If a document was created, the reload key is bumped; if a failure
 * comes after the planned save, the service is flagged for review instead.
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private suspend fun generateDeca(
    canarias: CanariasDetails?, company: CompanyAccess, candidate: PassengerService,
    saveMutex: Mutex, request: CreateDocumentRequest, shouldNotifyDriver: Boolean,
    api: DecaApiClient, token: String, snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long>, showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>, opsData: MutableState<PassengerOpsData>,
    saveState: MutableState<String>, lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState, databaseReadyCompanyId: MutableLongState,
    documents: MutableState<List<DecaDocument>>, message: MutableState<String>,
    error: MutableState<Boolean>, serviceSeed: MutableState<PassengerService?>,
    reloadKey: MutableIntState,
    documentOperationNeedsReview: MutableState<Boolean>, busy: MutableState<Boolean>
) {
    // These two flags record how far the sequence got, and the finally block reads them to choose
    // between a reload and a review flag.
    var reloadNeeded = false
    var serviceSavedAsPlanned = false
    try {
        // The Canarias sync runs only when Canarias details are given, on the IO dispatcher,
        // before any local save.
        if (canarias != null) withContext(Dispatchers.IO) { syncCanarias(api, token, company) }
        // Pending edits are flushed first so the planned upsert below starts from the latest saved
        // data.
        flushLatest(
            snapshotConflict, companyId, showSnapshotConflictDialog,
            lastSavedData, opsData, saveMutex, api, token, saveState,
            lastSavedTime, databaseSaveWarningShown, reservationView,
            reservationRetryKey, company.companyId
        )
        // Setting this to 0L marks the database as not ready during the operation; only the review
        // path in finally restores the company id.
        databaseReadyCompanyId.longValue = 0L
        saveState.value = "loading"
        // Clearing the document id and link flag stores the service as planned with no document,
        // whatever values the candidate carried.
        val planned = candidate.copy(
            status = PassengerServiceStatus.PLANNED,
            decaDocumentId = 0L,
            decaLinked = false
        )
        opsData.value = PassengerOpsStore.upsertService(
            company.companyId, opsData.value, planned
        )
        // This is set right after the local upsert, so any later failure, including one in
        // persistSnapshot, ends in the review path.
        serviceSavedAsPlanned = true
        // The final argument is true only when the candidate belongs to a trip group (tripGroupId
        // > 0).
        persistSnapshot(
            saveMutex, snapshotConflict, companyId,
            showSnapshotConflictDialog, opsData, api, token, saveState,
            lastSavedData, lastSavedTime, databaseSaveWarningShown,
            reservationView, reservationRetryKey, opsData.value,
            company.companyId, candidate.tripGroupId > 0L
        )
        // The read holds saveMutex so that no concurrent snapshot save interleaves with it.
        val fresh = saveMutex.withLock {
            withContext(Dispatchers.IO) { loadFreshOpsData(api, token, company) }
        }
        // A missing service throws, which reaches the outer catch and then the review path,
        // because the planned save already happened.
        val current = fresh.services
            .find { item -> item.id == candidate.id }
            ?: throw IllegalStateException(
                "El servicio ya no está disponible. Recarga y revisa la ficha."
            )
        // Every condition must hold. For example, a service with decaDocumentId 0 and the same
        // tripGroupId but a blank mobileRevision still fails.
        val currentIdentityMatches =
            current.status == PassengerServiceStatus.PLANNED &&
                current.decaDocumentId <= 0L &&
                current.tripGroupId == candidate.tripGroupId &&
                current.mobileRevision.isNotBlank() &&
                serviceFormMatchesRequest(current, request, null)
        if (!currentIdentityMatches) {
            throw IllegalStateException(
                "El servicio cambió. Recarga y revisa la ficha antes de confirmar."
            )
        }
        val document = withContext(Dispatchers.IO) {
            createDecaDocument(api, token, current, request, canarias)
        }
        // The new document goes first, and distinctBy keeps the first entry per id, so an older
        // entry with the same id is dropped.
        val updatedDocuments = (listOf(document) + documents.value)
            .distinctBy { item -> item.id }
        documents.value = updatedDocuments
        // From here on, any failure, such as in notification, makes finally bump the reload key
        // rather than flag review.
        reloadNeeded = true
        // A status of "review" or "invalid" makes the success message error-styled.
        val clientNeedsReview = document.clientRegistrationStatus in setOf("review", "invalid")
        val successMessage = "Servicio confirmado y DeCA #${document.id} generado y vinculado." +
            if (clientNeedsReview) {
                " Revisa Clientes: hay una ficha ambigua o un NIF no permite identificar al cliente."
            } else ""
        // Notification errors are caught locally, so a created document never reaches the outer
        // failure path.
        if (!shouldNotifyDriver) {
            showMessage(message, error, successMessage, clientNeedsReview)
        } else try {
            val driverNotified = withContext(Dispatchers.IO) {
                notifyDriver(
                    api, token, company, candidate, document
                )
            }
            showMessage(
                message, error,
                if (driverNotified) successMessage
                else successMessage +
                    " El conductor no tiene notificaciones activas.",
                !driverNotified || clientNeedsReview
            )
        } catch (ignored: CancellationException) {
            // Cancellation is rethrown so it is not reported as a failed driver notice.
            throw ignored
        } catch (ignored: Exception) {
            showMessage(
                message, error,
                successMessage +
                    " No se pudo enviar el aviso al conductor: ${ignored.message.orEmpty()}",
                true
            )
        }
    } catch (ignored: CancellationException) {
        throw ignored
    } catch (ignored: Exception) {
        // The candidate is restored as the seed so the form can reopen with the attempted data.
        serviceSeed.value = candidate
        showMessage(
            message, error,
            "No se pudo confirmar toda la operación. Comprueba el servicio y su DeCA " +
                "antes de reintentar. ${ignored.message.orEmpty()}",
            true
        )
    } finally {
        // A reload takes precedence over the review flag once a document exists.
        if (reloadNeeded) {
            reloadKey.intValue += 1
        } else if (serviceSavedAsPlanned) {
            // The service was saved as planned but no document was linked: flag it for review.
            snapshotConflict.value = true
            documentOperationNeedsReview.value = true
            databaseReadyCompanyId.longValue = company.companyId
            saveState.value = "error"
            showSnapshotConflictDialog.value = true
        }
        // Busy is cleared in every outcome, including cancellation.
        busy.value = false
    }
}
