/*
 * Creates a document on the server and brings local state back in line with it. Pending edits are
 * flushed first, and the create request then runs on the IO dispatcher. On success, the document
 * list is updated, the passenger operations are reloaded under saveMutex, and any pending service
 * is linked and flushed again before the UI returns to the documents screen. On failure, the
 * handling depends on whether the create request was actually sent. The busy flag surrounds the
 * whole sequence.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.PassengerOpsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Saves pending changes, creates a DeCA document on the server, merges it into the document list,
 * reloads the passenger operations and links the pending service to the new document.
 */
internal suspend fun createDocumentAndLink(
    busy: MutableState<Boolean>,
    company: CompanyAccess,
    snapshotConflict: MutableState<Boolean>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    saveMutex: Mutex,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    databaseReadyCompanyId: MutableLongState,
    req: CreateDocumentRequest,
    documents: MutableState<List<DecaDocument>>,
    documentOperationNeedsReview: MutableState<Boolean>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    flushLatest: suspend (companyId: Long) -> Unit,
    showMessage: (text: String, error: Boolean) -> Unit
) {
    busy.value = true
    // This is set only after the flush and state changes succeed. A failure before it means
    // nothing reached the server, while a failure after it means the document may exist.
    var createAttempted = false
    runCatching {
        flushLatest(company.companyId)
        // Zero marks the local data as not ready during the request. It is restored only after a
        // successful reload or an explicit server rejection.
        databaseReadyCompanyId.longValue = 0L
        saveState.value = "loading"
        createAttempted = true
        withContext(Dispatchers.IO) { api.createDocument(token, req) }
    }.onSuccess { document ->
        // The new document goes first; a replaced document is marked as superseded by it.
        documents.value = (listOf(document) + documents.value.map { existing ->
            if (req.replacesDocumentId > 0L && existing.id == req.replacesDocumentId) {
                // Example: if replacesDocumentId is 12 and the new id is 15, document 12 gets
                // supersededById 15 and stops being current. Because distinctBy keeps the first
                // entry, the new document wins over any existing entry with its id.
                existing.copy(supersededById = document.id, isCurrent = false)
            } else {
                existing
            }
        }).distinctBy { it.id }

        val reloaded = runCatching {
            // Holding saveMutex stops this reload from interleaving with a concurrent save of the
            // same company's data.
            saveMutex.withLock {
                withContext(Dispatchers.IO) { api.desktopOps(token, company.companyId) }
            }
        }
        val fresh = reloaded.getOrNull()
        if (fresh == null) {
            // Cancellation is rethrown because runCatching would otherwise swallow it.
            reloaded.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            // The document exists on the server, but the local operations are stale. The conflict
            // flags force a reload, linking is skipped, and pendingDecaServiceId keeps its value.
            snapshotConflict.value = true
            documentOperationNeedsReview.value = true
            showSnapshotConflictDialog.value = true
            draft.value = null
            revision.value = null
            screen.value = "documents"
            showMessage(
                "Hoja DeCA #${document.id} creada. No se pudo actualizar Clientes; recarga la operativa antes de continuar.",
                true
            )
            return@onSuccess
        }
        // Setting both the current and last-saved data to the same snapshot leaves no unsaved
        // difference.
        opsData.value = fresh
        lastSavedData.value = fresh
        databaseReadyCompanyId.longValue = company.companyId
        saveState.value = "saved"

        // The link is applied to the local data first, and flushLatest then pushes it. The pending
        // ids are cleared before the flush, so a failed flush does not re-link on a later run.
        val linkingConfirmed = if (pendingDecaServiceId.longValue > 0L) {
            opsData.value = PassengerOpsStore.linkDeca(
                company.companyId,
                opsData.value,
                pendingDecaServiceId.longValue,
                document.id,
                document.createdAt
            )
            pendingDecaServiceId.longValue = 0L
            pendingCanariasService.value = null
            try {
                flushLatest(company.companyId)
                true
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                showMessage(
                    "DeCA #${document.id} creado, pero no se ha confirmado la vinculación del servicio en el servidor. Recarga y comprueba el servicio antes de continuar. " +
                        (failure.message ?: ""),
                    true
                )
                false
            }
        } else {
            true
        }

        if (linkingConfirmed) {
            // Either status also turns the success message into an error-styled one.
            val customerWarning = setOf("review", "invalid").contains(document.clientRegistrationStatus)
            showMessage(
                (if (req.replacesDocumentId > 0L) "Rectificación creada correctamente." else "Hoja DeCA generada correctamente.") +
                    (if (customerWarning) " Revisa Clientes: hay una ficha ambigua o el NIF no permite identificar al cliente." else ""),
                customerWarning
            )
        }
        // These run even when linking was not confirmed, so the UI always leaves the draft.
        draft.value = null
        revision.value = null
        screen.value = "documents"
    }.onFailure {
        if (it is CancellationException) throw it
        // A 409 is excluded here and falls through to the unknown-outcome branch, as does any
        // failure that is not a structured rejection.
        if (createAttempted && it is DecaApiException && it.structuredRejection && it.status != 409) {
            // The server rejected the request explicitly, so the local state is still consistent.
            databaseReadyCompanyId.longValue = company.companyId
            saveState.value = "saved"
            showMessage(it.message ?: "No se pudo generar la hoja DeCA.", true)
        } else if (createAttempted) {
            // The outcome of the creation is unknown.
            snapshotConflict.value = true
            documentOperationNeedsReview.value = true
            showSnapshotConflictDialog.value = true
            showMessage(
                "No se pudo comprobar la generación. Revisa el historial y recarga antes de volver a intentarlo. " +
                    (it.message ?: ""),
                true
            )
        } else {
            // Only the initial flush failed here, so the ready id and save state were never
            // changed.
            showMessage(it.message ?: "No se pudo generar la hoja DeCA.", true)
        }
    }
    busy.value = false
}
