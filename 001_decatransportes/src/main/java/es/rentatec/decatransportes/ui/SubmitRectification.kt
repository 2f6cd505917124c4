/*
 * Runs the rectification flow for a linked passenger service: it creates the rectification on the
 * IO dispatcher, flushes pending edits through flushLatest, stages a PC revision, then records a
 * document tagged with that revision. On success the new document goes to the head of the list,
 * the replaced document is marked superseded, pending and draft state is cleared, and the UI moves
 * to the documents screen. The caller's UI shares all the state holders, and busy stays true for
 * the whole call. Cancellation is rethrown, while other exceptions become an error message.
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

/**
 * Creates a rectification for a linked service, flushes pending changes, records the new
 * document and marks the document it replaces in the list.
 */
internal suspend fun submitRectification(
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
    // Once the PC staging starts, the real server state is reloaded when the flow ends,
    // whether it succeeded or failed.
    var reloadAfterFailure = false
    try {
        withContext(Dispatchers.IO) {
            createRectification(
                req,
                api,
                token,
                company,
                linkedService
            )
        }
        // The flush runs in the caller's context rather than on IO, and only after the
        // rectification has been created.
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
        // These markers are set before staging, so they hold on both success and failure.
        databaseReadyCompanyId.longValue = 0L
        saveState.value = "loading"
        reloadAfterFailure = true

        // Staging must finish first because createDocumentRecord needs the tag it returns.
        val revisionTag = withContext(Dispatchers.IO) {
            stagePcRevisionTag(api, token, company, linkedService)
        }
        val createdDocument = withContext(Dispatchers.IO) {
            createDocumentRecord(api, token, req, linkedService, revisionTag)
        }
        // If req.replacesDocumentId is 7 and the created id is 12, document 7 becomes
        // supersededById 12 with isCurrent false, and the others stay the same. If no id matches,
        // the list is unchanged.
        val updatedDocuments = documents.value.map { document ->
            if (document.id == req.replacesDocumentId) {
                document.copy(supersededById = createdDocument.id, isCurrent = false)
            } else {
                document
            }
        }
        // distinctBy keeps the first element with each id, so the new document wins over any older
        // entry with the same id.
        documents.value = (listOf(createdDocument) + updatedDocuments).distinctBy { it.id }
        // Pending service selections, the draft and the revision are cleared only on success, so a
        // failed attempt keeps them.
        pendingDecaServiceId.longValue = 0L
        pendingCanariasService.value = null
        draft.value = null
        revision.value = null
        screen.value = "documents"
        // needsReview controls both the extra hint and the error flag, so a review or invalid
        // status shows the success text styled as an error.
        val needsReview =
            createdDocument.clientRegistrationStatus in setOf("review", "invalid")
        showMessage(
            message,
            error,
            "Rectificaci\u00f3n creada y vinculada al servicio \u00b7 " +
                "hoja #${createdDocument.id}." +
                if (needsReview) {
                    " Revisa Clientes: hay una ficha ambigua o un NIF no " +
                        "permite identificar al cliente."
                } else {
                    ""
                },
            needsReview
        )
    } catch (cancellation: CancellationException) {
        // Preserve coroutine cancellation instead of converting it into a domain error.
        throw cancellation
    } catch (cause: Exception) {
        // If creation or the flush fails, the reload flag is still false, so this message appears
        // without a reload.
        showMessage(
            message,
            error,
            "No se pudo confirmar toda la rectificaci\u00f3n. Recarga la " +
                "ficha y comprueba el DeCA vigente antes de volver a " +
                "intentarlo. ${cause.message.orEmpty()}",
            true
        )
    } finally {
        // Bumping reloadKey signals the caller to reload the server state.
        if (reloadAfterFailure) {
            reloadKey.intValue = reloadKey.intValue + 1
        }
        // busy is cleared on every exit path, including cancellation.
        busy.value = false
    }
}
