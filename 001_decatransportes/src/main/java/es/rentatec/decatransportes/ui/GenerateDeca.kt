/*
 * Confirms a passenger service and creates its DeCA document in one sequence, reporting the
 * outcome through Compose state holders passed in by the caller. It optionally runs the Canarias
 * check, calls flushLatest, marks the service as planned and persists it, then reloads ops data
 * while holding saveMutex. It re-checks the reloaded service against the request before creating
 * the document, and can then notify the driver. Local flags record how far the sequence got, so
 * the finally block either bumps reloadKey or raises a snapshot conflict; busy is cleared on every
 * path.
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Confirm a passenger service and derive its official DeCA in one guarded operation.
 *
 * Canarias details are optional; without them the prefetch step is skipped.
 */
internal suspend fun generateDeca(
	canarias: CanariasDetails?,
	company: CompanyAccess,
	candidate: PassengerService,
	saveMutex: Mutex,
	request: CreateDocumentRequest,
	shouldNotifyDriver: Boolean,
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
	reservationView: MutableState<CircuitReservationView?>,
	reservationRetryKey: MutableIntState,
	databaseReadyCompanyId: MutableLongState,
	documents: MutableState<List<DecaDocument>>,
	message: MutableState<String>,
	error: MutableState<Boolean>,
	serviceSeed: MutableState<PassengerService>,
	reloadKey: MutableIntState,
	documentOperationNeedsReview: MutableState<Boolean>,
	busy: MutableState<Boolean>,
) {
	// Neither flag set means nothing was persisted, so the finally block only clears busy.
	var documentPersistenceStarted = false
	var documentCreated = false
	try {
		// This runs only when Canarias details are given. If it throws, the outer catch reports
		// the failure before any state has changed, because neither flag is set yet.
		if (canarias != null) {
			withContext(Dispatchers.IO) {
				checkCanariasSupport(api, token, company)
			}
		}
		// flushLatest runs before documentPersistenceStarted is set, so an exception here never
		// raises the conflict dialog.
		flushLatest(
			snapshotConflict,
			companyId, showSnapshotConflictDialog,
			lastSavedData,
			opsData,
			saveMutex,
			quoteAcceptanceInFlight,
			collaboratorTransferPaused,
			api,
			token,
			saveState,
			lastSavedTime,
			databaseSaveWarningShown, reservationView, reservationRetryKey, company.companyId,
		)

		// Mark the service as planned and persist the snapshot before creating the document.
		databaseReadyCompanyId.longValue = 0L
		saveState.value = "loading"
		// copy keeps every other field of the candidate, so only the status differs from what was
		// edited.
		val planned = candidate.copy(status = PassengerServiceStatus.PLANNED)
		opsData.value = PassengerOpsStore.upsertService(company.companyId, opsData.value, planned)
		// This is set after opsData has already changed in memory, so any later failure, including
		// one in persistSnapshot, makes the finally block flag a conflict.
		documentPersistenceStarted = true
		// The final argument is true only when the candidate's tripGroupId is above zero.
		persistSnapshot(
			saveMutex, snapshotConflict,
			companyId,
			showSnapshotConflictDialog, opsData,
			quoteAcceptanceInFlight, collaboratorTransferPaused, api, token,
			saveState,
			lastSavedData, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, opsData.value, company.companyId,
			candidate.tripGroupId > 0L,
		)

		// Hold the save lock while loading fresh data so no other save interleaves with the read.
		val latest = saveMutex.withLock {
			withContext(Dispatchers.IO) {
				api.desktopOps(token, company.companyId)
			}
		}
		// Re-check the service against fresh data before creating the external document.
		val fresh = latest.services.find { it.id == candidate.id }
			?: throw IllegalStateException("El servicio ya no está disponible. Recarga y revisa la ficha.")
		// Any single mismatch aborts the operation. For example, a decaDocumentId of 7 means a
		// document already exists, and a tripGroupId of 3 against the candidate's 5 means the
		// group changed.
		if (fresh.status != PassengerServiceStatus.PLANNED || fresh.decaDocumentId > 0L || fresh.tripGroupId != candidate.tripGroupId || fresh.mobileRevision.isBlank() ||
			!serviceFormMatchesRequest(fresh, request, null)
		) {
			throw IllegalStateException("El servicio cambió. Recarga y revisa la ficha antes de confirmar.")
		}

		val document = withContext(Dispatchers.IO) {
			createDecaDocument(api, token, fresh, request, canarias)
		}
		// The new document goes first and distinctBy keeps the first entry per id, so an existing
		// entry with the same id is replaced by the new one.
		documents.value = (listOf(document) + documents.value).distinctBy { it.id }
		documentCreated = true

		// Customer matching problems only add a warning to the success message.
		val difficultClient = document.clientRegistrationStatus in setOf("review", "invalid")
		// difficultClient also raises the error flag in showMessage, even though the operation
		// succeeded.
		val baseMessage = "Servicio confirmado y DeCA #${document.id} generado y vinculado." +
			if (difficultClient) " Revisa Clientes: hay una ficha ambigua o un NIF no permite identificar al cliente." else ""
		if (!shouldNotifyDriver) {
			showMessage(message, error, baseMessage, difficultClient)
		} else {
			try {
				// Notification failures are caught here, so a document that was already created is
				// still reported as created, with a warning, instead of reaching the outer failure
				// branch.
				val delivered = withContext(Dispatchers.IO) {
					notifyDocumentDelivered(api, token, company, candidate, document)
				}
				showMessage(
					message,
					error,
					if (delivered) baseMessage else "$baseMessage El conductor no tiene notificaciones activas.",
					!delivered || difficultClient,
				)
			} catch (cause: CancellationException) {
				// Rethrown so that cancellation is not shown as a failed notification.
				throw cause
			} catch (cause: Exception) {
				showMessage(message, error, "$baseMessage No se pudo enviar el aviso al conductor: ${cause.message.orEmpty()}", true)
			}
		}
	} catch (cause: CancellationException) {
		// Rethrown so that cancellation is not shown as a failure message; the finally block still
		// runs.
		throw cause
	} catch (cause: Exception) {
		// Restores the candidate as it was before the PLANNED copy, for retrying.
		serviceSeed.value = candidate
		showMessage(message, error,
			"No se pudo confirmar toda la operación. Comprueba el servicio y su DeCA antes de reintentar. ${cause.message.orEmpty()}",
			true,
		)
	} finally {
		// reloadKey changes only when a document was created.
		if (documentCreated) reloadKey.intValue += 1
		else if (documentPersistenceStarted) {
			// The snapshot may be only partly saved: flag it as a conflict that needs review.
			snapshotConflict.value = true
			documentOperationNeedsReview.value = true
			// This restores the company id that was zeroed before persisting.
			databaseReadyCompanyId.longValue = company.companyId
			saveState.value = "error"
			showSnapshotConflictDialog.value = true
		}
		// Runs on success, failure and cancellation alike.
		busy.value = false
	}
}
