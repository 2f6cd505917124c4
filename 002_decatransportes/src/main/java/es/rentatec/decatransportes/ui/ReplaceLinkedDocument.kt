/*
 * Replaces a linked document with a rectification by running a fixed sequence: it prepares the
 * replacement and flushes pending ops data, then resets the database-ready marker, loads a session
 * tag and creates the new document. After that it rewrites the local document list and clears the
 * navigation state. The caller's Compose state holders are mutated directly, so the UI follows
 * each step. Every failure except cancellation becomes a message instead of propagating.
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal suspend fun replaceLinkedDocument(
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
    saveState: MutableState<String>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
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
    // Set before the try, so the finally block clears it on every path, including cancellation.
    busy.value = true
    // Set once the database state has been reset; from then on the sheet is reloaded even on failure.
    var mayReloadLinkedDeca = false
    try {
        withContext(Dispatchers.IO) {
            // If this preparation throws, nothing local has changed yet and no reload is
            // triggered, because mayReloadLinkedDeca is still false.
            prepareLinkedReplacement(req, api, token, company, linkedService)
        }
        // The current opsData is written under the shared saveMutex before the database state is
        // reset below. Without this, unsaved edits could be lost when the sheet reloads.
        flushLatest(
            snapshotConflict = snapshotConflict,
            companyId = companyId,
            showSnapshotConflictDialog = showSnapshotConflictDialog,
            lastSavedData = lastSavedData,
            opsData = opsData,
            saveMutex = saveMutex,
            client = api,
            token = token,
            saveState = saveState,
            lastSavedTime = lastSavedTime,
            databaseSaveWarningShown = databaseSaveWarningShown,
            reservationView = reservationView,
            reservationRetryKey = reservationRetryKey,
            myCompanyId = company.companyId
        )
        // Zero stands for "no company ready", and saveState becomes "loading" until the reload
        // triggered in finally completes.
        databaseReadyCompanyId.longValue = 0L
        saveState.value = "loading"
        mayReloadLinkedDeca = true
        val tag = withContext(Dispatchers.IO) {
            loadSessionTag(api, token, company, linkedService)
        }
        val created = withContext(Dispatchers.IO) {
            createLinkedDocument(api, token, req, linkedService, tag)
        }
        // Suppose documents holds A(id 5) and B(id 7), req replaces 5, and created gets id 9. The
        // list becomes [9, A marked superseded by 9 and not current, B].
        val linked = documents.value.map { old ->
            if (old.id == req.replacesDocumentId) old.copy(supersededById = created.id, isCurrent = false) else old
        }
        // distinctBy keeps the first occurrence, so the freshly created document wins over any
        // existing entry with the same id.
        documents.value = (listOf(created) + linked).distinctBy { it.id }
        pendingDecaServiceId.longValue = 0L
        pendingCanariasService.value = null
        draft.value = null
        revision.value = null
        screen.value = "documents"
        // A status of "review" or "invalid" appends a client warning. It is passed in the same
        // flag slot that the failure branch sets to true.
        val attentionRequired = setOf("review", "invalid").contains(created.clientRegistrationStatus)
        showMessage(
            message,
            error,
            "Rectificación creada y vinculada al servicio · hoja #${created.id}.${
                if (attentionRequired) {
                    " Revisa Clientes: hay una ficha ambigua o un NIF no permite identificar al cliente."
                } else {
                    ""
                }
            }",
            attentionRequired
        )
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being shown as a failure
        // message.
        throw error
    } catch (expected: Exception) {
        showMessage(
            message,
            error,
            "No se pudo confirmar toda la rectificación. Recarga la ficha y comprueba el DeCA vigente antes de volver a intentarlo. ${expected.message.orEmpty()}",
            true
        )
    } finally {
        // Bumping the key asks observers to reload the sheet, since the local database state was
        // already reset.
        if (mayReloadLinkedDeca) reloadKey.intValue = reloadKey.intValue + 1
        busy.value = false
    }
}
