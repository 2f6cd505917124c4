/*
 * Rectifies a document and links it to a passenger service while `busy` is set. First, on the IO
 * dispatcher, it checks that the revision is allowed. It then flushes the pending sheet data,
 * stages a tag, and creates the linked document with that tag. The new document is merged into the
 * in-memory list, and the pending, draft and revision state is cleared before returning to the
 * documents screen. Any failure other than cancellation becomes an error message.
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
import es.rentatec.decatransportes.util.CircuitReservationView

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

suspend fun rectifyAndLinkDocument(
    company: CompanyAccess,
    busy: MutableState<Boolean>,
    req: CreateDocumentRequest,
    api: DecaApiClient,
    token: String,
    linkedService: PassengerService,
    snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView?>,
    reservationRetryKey: MutableIntState,
    databaseReadyCompanyId: MutableLongState,
    documents: MutableState<List<DecaDocument>>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    reloadKey: MutableIntState
) {
    busy.value = true
    // Set once the pending save is flushed; the sheet is then reloaded on exit.
    var operationCommitted = false
    try {
        // This check runs before any state is touched, so if it throws, the catch only reports the
        // error: `operationCommitted` is still false and no reload is triggered.
        withContext(Dispatchers.IO) { ensureRevisionAllowed(req, api, token, company, linkedService) }
        flushLatest(snapshotConflict, companyId, showSnapshotConflictDialog, lastSavedData, opsData, saveMutex, quoteAcceptanceInFlight, collaboratorTransferPaused, api, token, saveState, lastSavedTime, databaseSaveWarningShown, reservationView, reservationRetryKey, company.companyId)
        databaseReadyCompanyId.longValue = 0L
        saveState.value = "loading"
        operationCommitted = true
        // The tag id from staging is passed into document creation. If creation then fails, the
        // error path still bumps the reload key, because the flush has already committed.
        val tagId = withContext(Dispatchers.IO) { stagePcRevisionTag(api, token, company, linkedService) }
        val document = withContext(Dispatchers.IO) { createLinkedDocument(api, token, req, linkedService, tagId) }
        // The new document goes first, and the entry whose id equals `req.replacesDocumentId` is
        // marked superseded by it and not current. `distinctBy` keeps the first occurrence, so the
        // fresh copy wins over a duplicate id. Example: [5, 7] replacing 5 with new 9 gives [9,
        // 5→superseded by 9, 7].
        documents.value = (listOf(document) + documents.value.map { previous ->
            if (previous.id == req.replacesDocumentId) previous.copy(supersededById = document.id, isCurrent = false) else previous
        }).distinctBy { it.id }
        pendingDecaServiceId.longValue = 0L
        pendingCanariasService.value = null
        draft.value = null
        revision.value = null
        screen.value = "documents"
        // A "review" or "invalid" registration status both lengthens the text and makes it show as
        // an error.
        val registrationWarning = document.clientRegistrationStatus in setOf("review", "invalid")
        showMessage(message, error, "Rectificación creada y vinculada al servicio · hoja #${document.id}.${if (registrationWarning) " Revisa Clientes: hay una ficha ambigua o un NIF no permite identificar al cliente." else ""}", registrationWarning)
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so it is not reported as a failure; the finally block still
        // runs.
        throw cancellation
    } catch (exception: Exception) {
        // A null exception message adds nothing to the text.
        showMessage(message, error, "No se pudo confirmar toda la rectificación. Recarga la ficha y comprueba el DeCA vigente antes de volver a intentarlo. ${exception.message.orEmpty()}", true)
    } finally {
        if (operationCommitted) reloadKey.intValue += 1
        busy.value = false
    }
}
