/*
 * Drives one document-creation request from a Compose screen to the server and back into shared
 * MutableState holders. run() raises busy and, when a service is pending, re-reads it under
 * saveMutex to check that it is unchanged. It then sends the create call on Dispatchers.IO and, on
 * success, reloads desktopOps into both opsData and lastSavedData. For a pending service it links
 * the new document locally and flushes again, and only a flush that succeeds lets run() return the
 * document. Failures are split three ways: a structured server rejection, an attempted create
 * whose outcome is unknown, or an error raised before the create was sent.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.PassengerOpsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs one DeCA document creation against shared screen state. run() flushes pending operations,
 * creates the document, then reloads passenger operations so local and saved data match the
 * server. A service's first sheet is made for the service as the server holds it after the flush,
 * and run() returns the sheet once it is linked to its service.
 */
internal class CreateDocumentCoroutine(
    private val busy: MutableState<Boolean>,
    private val company: CompanyAccess,
    private val snapshotConflict: MutableState<Boolean>,
    private val companyId: MutableState<Long>,
    private val showSnapshotConflictDialog: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData>,
    private val opsData: MutableState<PassengerOpsData>,
    private val saveMutex: Mutex,
    private val quoteAcceptanceInFlight: MutableState<Boolean>,
    private val collaboratorTransferPaused: MutableState<Boolean>,
    private val api: DecaApiClient,
    private val token: String,
    private val saveState: MutableState<String>,
    private val lastSavedTime: MutableState<String>,
    private val databaseSaveWarningShown: MutableState<Boolean>,
    private val reservationView: MutableState<CircuitReservationView?>,
    private val reservationRetryKey: MutableIntState,
    private val databaseReadyCompanyId: MutableLongState,
    private val req: CreateDocumentRequest,
    private val notifyStandalone: Boolean,
    private val documents: MutableState<List<DecaDocument>>,
    private val documentOperationNeedsReview: MutableState<Boolean>,
    private val draft: MutableState<DecaDocument?>,
    private val revision: MutableState<DecaDocument?>,
    private val screen: MutableState<String>,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val pendingDecaServiceId: MutableLongState,
    private val pendingCanariasService: MutableState<PassengerService?>
) {
    // Returns null when no service was pending, when creation fails, when the reload after
    // creation fails, or when the link flush throws.
    suspend fun run(): DecaDocument? {
                busy.value = true
                var linkedDocument: DecaDocument? = null
                var createAttempted = false
                // A service is picked only for a first sheet: pendingDecaServiceId must be
                // positive and the request must not replace a document. For example, pending 42
                // with replacesDocumentId 0 picks service 42, while replacesDocumentId 7 leaves
                // this null and takes the standalone path.
                val linkedService = opsData.value.services.firstOrNull {
                    pendingDecaServiceId.longValue > 0L && it.id == pendingDecaServiceId.longValue && req.replacesDocumentId <= 0L
                }
                // runCatching also catches CancellationException, which is why both handlers below
                // rethrow it.
                runCatching {
                    flushLatest(
                        snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData, saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, company.companyId
                    )
                    // The service, read again, must still have no sheet, the same status and circuit, a
                    // revision to bind the sheet to, and match the form.
                    val current = linkedService?.let { service ->
                        saveMutex.withLock { withContext(Dispatchers.IO) { api.desktopOps(token, company.companyId) } }.services.firstOrNull {
                            it.id == service.id && it.decaDocumentId <= 0L && it.status == service.status && it.tripGroupId == service.tripGroupId &&
                                it.mobileRevision.isNotBlank() && serviceFormMatchesRequest(it, req, null)
                        } ?: error("El servicio cambió. Recarga y revisa la ficha antes de generar la hoja.")
                    }
                    // Zeroed with saveState "loading" just before the create call. A success or a
                    // structured rejection sets both back, and other failures after the attempt
                    // leave them zeroed.
                    databaseReadyCompanyId.longValue = 0L
                    saveState.value = "loading"
                    // Set only after the flush and the service re-check have passed, so onFailure
                    // can tell an error raised before sending from one where the server may
                    // already have created the sheet.
                    createAttempted = true
                    withContext(Dispatchers.IO) {
                        // current is derived from linkedService, so both are either null or
                        // non-null. The linked path gets the re-read service and the service as
                        // first seen.
                        if (current != null && linkedService != null) createCurrentDocument(api, token, req, current, linkedService)
                        else requestCreateDocument(api, token, req, notifyStandalone)
                    }
                }.onSuccess { d ->
                    documents.value = (listOf(d) + documents.value.map { if (req.replacesDocumentId > 0 && it.id == req.replacesDocumentId) it.copy(supersededById = d.id, isCurrent = false) else it }).distinctBy { it.id }
                    // The document list above already holds the new document first, with any
                    // replaced one marked superseded. distinctBy keeps the first copy, so the new
                    // entry wins if the list already had its id. The reload is wrapped separately
                    // so that its failure does not turn a created document into a failure.
                    val reloaded = runCatching {
                        saveMutex.withLock {
                            withContext(Dispatchers.IO) { api.desktopOps(token, company.companyId) }
                        }
                    }
                    val fresh = reloaded.getOrNull()
                    if (fresh == null) {
                        // Only cancellation escapes. Any other reload error falls through to the
                        // conflict state below.
                        reloaded.exceptionOrNull()?.let { if (it is CancellationException) throw it }
                        // The sheet exists but local data is stale, so the conflict dialog is
                        // raised and the screen leaves the draft. Returning here skips linking, so
                        // run() returns null.
                        snapshotConflict.value = true
                        documentOperationNeedsReview.value = true
                        showSnapshotConflictDialog.value = true
                        draft.value = null
                        revision.value = null
                        screen.value = "documents"
                        showMessage(message, error, "Hoja DeCA #${d.id} creada. No se pudo actualizar Clientes; recarga la operativa antes de continuar.", true)
                        return@onSuccess
                    }
                    // Writing the same snapshot to both holders makes local and saved data start
                    // out equal.
                    opsData.value = fresh
                    lastSavedData.value = fresh
                    databaseReadyCompanyId.longValue = company.companyId
                    saveState.value = "saved"
                    // Stays true for standalone creation so that the success message is still
                    // shown.
                    var linkingConfirmed = true
                    if (pendingDecaServiceId.longValue > 0L) {
                        // The link is applied on top of the freshly reloaded data. The pending id
                        // and service are cleared before the flush, so a later run does not reuse
                        // them even if the flush fails.
                        opsData.value = PassengerOpsStore.linkDeca(company.companyId, opsData.value, pendingDecaServiceId.longValue, d.id, d.createdAt)
                        pendingDecaServiceId.longValue = 0L
                        pendingCanariasService.value = null
                        // Cancellation propagates. Any other exception shows a message and yields
                        // false, so the document is not returned.
                        linkingConfirmed = try {
                            flushLatest(
                                snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData, saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, company.companyId
                            )
                            true
                        } catch (linkError: CancellationException) {
                            throw linkError
                        } catch (linkError: Exception) {
                            showMessage(message, error, "DeCA #${d.id} creado, pero no se ha confirmado la vinculación del servicio en el servidor. Recarga y comprueba el servicio antes de continuar. ${linkError.message.orEmpty()}", true)
                            false
                        }
                        if (linkingConfirmed) linkedDocument = d
                    }
                    if (linkingConfirmed) {
                        // A registration status of "review" or "invalid" adds the Clientes notice
                        // to the message.
                        val customerNeedsReview = d.clientRegistrationStatus in setOf("review", "invalid")
                        val notifyNotice = when (d.documentNotificationStatus) {
                            "queued" -> " Aviso al conductor en preparación."
                            "unavailable" -> " La hoja está guardada, pero no se pudo preparar el aviso al conductor."
                            else -> ""
                        }
                        // The final flag is true when the customer needs review or the
                        // notification is "unavailable". For example, notification "queued" with
                        // registration "ok" appends the preparation notice and passes false.
                        showMessage(message, error, (if (req.replacesDocumentId > 0) "Rectificación creada correctamente." else "Hoja DeCA generada correctamente.") + notifyNotice + if (customerNeedsReview) " Revisa Clientes: hay una ficha ambigua o el NIF no permite identificar al cliente." else "", customerNeedsReview || d.documentNotificationStatus == "unavailable")
                    }
                    // Runs even when linking was not confirmed, so the editor state is always
                    // dropped after a created sheet.
                    draft.value = null
                    revision.value = null
                    screen.value = "documents"
                }.onFailure { e ->
                    if (e is CancellationException) throw e
                    when {
                        // A structured rejection other than 409 means the server refused the
                        // request, so no document exists and the save state returns to saved. For
                        // example, a structured 422 lands here, while a 409 or an unstructured
                        // error falls to the next branch.
                        createAttempted && e is DecaApiException && e.structuredRejection && e.status != 409 -> {
                            databaseReadyCompanyId.longValue = company.companyId
                            saveState.value = "saved"
                            showMessage(message, error, e.message ?: "No se pudo generar la hoja DeCA.", true)
                        }
                        // After an attempted create the server may or may not hold the sheet, so
                        // the same conflict flags as a failed reload are raised.
                        createAttempted -> {
                            snapshotConflict.value = true
                            documentOperationNeedsReview.value = true
                            showSnapshotConflictDialog.value = true
                            showMessage(message, error, "No se pudo comprobar la generación. Revisa el historial y recarga antes de volver a intentarlo. ${e.message.orEmpty()}", true)
                        }
                        else -> showMessage(message, error, e.message ?: "No se pudo generar la hoja DeCA.", true)
                    }
                }
                // Cleared after both handlers have run, whichever branch was taken.
                busy.value = false
                return linkedDocument
    }
}
