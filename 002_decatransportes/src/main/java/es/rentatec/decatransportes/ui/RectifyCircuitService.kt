/*
 * Rectifies a passenger service whose DeCA document already exists, and reports the outcome
 * through the Compose state holders passed in. After the linked document is loaded, one of three
 * paths is taken. A Canarias document hands the candidate to the new-document screen. A circuit
 * stage with no legacy sheet goes to confirmCircuitServices. Any other case flushes pending data,
 * creates a tagged replacement document, updates the list and may notify the driver. The finally
 * block lowers busy and bumps reloadKey, but only when this code still owns them.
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

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun rectifyCircuitService(
    candidate: PassengerService,
    linkedDocumentId: Long,
    originalService: PassengerService,
    company: CompanyAccess,
    requiresDriverNotification: Boolean,
    busy: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    opsData: MutableState<PassengerOpsData>,
    serviceSeed: MutableState<PassengerService?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
    databaseReadyCompanyId: MutableLongState,
    saveState: MutableState<String>,
    documents: MutableState<List<DecaDocument>>,
    reloadKey: MutableIntState,
    request: CreateDocumentRequest,
    flushLatest: suspend (Long) -> Unit,
    confirmCircuitServices: (List<PassengerService>, PassengerOpsData) -> Unit
) {
    // Set before the try so that every exit, including an early return or an exception, passes
    // through the finally that clears it.
    busy.value = true
    // Set once the pending snapshot has been flushed, so the documents are reloaded afterwards.
    var reloadDocuments = false
    // Set when the circuit flow takes over the busy indicator.
    var busyHandedOff = false
    try {
        val linkedDocument = withContext(Dispatchers.IO) {
            loadLinkedDocument(api, token, company, linkedDocumentId)
        }
        if (linkedDocument.canarias != null) {
            // Circuit stages (tripGroupId > 0) need server support, so the candidate is put back
            // into serviceSeed and nothing is written.
            if (candidate.tripGroupId > 0L && !opsData.value.pcCircuitLegStageSupported) {
                serviceSeed.value = candidate
                message.value = "Actualiza el servidor para rectificar una jornada del circuito. No se ha modificado el servicio."
                error.value = true
                return
            }
            // Canarias documents are rectified from the new-document screen.
            pendingDecaServiceId.longValue = candidate.id
            pendingCanariasService.value = candidate
            draft.value = candidate.toDecaDraft()
            revision.value = linkedDocument
            screen.value = "new"
            message.value = "Comprueba los datos de Canarias y crea la rectificación para guardar los cambios del servicio."
            error.value = false
            return
        }
        if (candidate.tripGroupId > 0L) {
            val circuit = withContext(Dispatchers.IO) { loadCircuitPreview(api, token, company, candidate) }
            if (circuit.current == null && circuit.legacyDocumentIds.isNotEmpty()) {
                // If this check fails it throws IllegalStateException, which the outer catch turns
                // into the retry message. If it passes, the legacy stage follows the plain
                // document path below.
                check(circuit.permitsLegacyRevision(candidate.id, linkedDocumentId, originalService.mobileRevision)) {
                    "Actualiza el circuito: la hoja histórica o su jornada han cambiado."
                }
            } else {
                // All stages of the circuit are confirmed together by the circuit flow.
                val previous = opsData.value
                // The stored copy of the candidate is replaced by the edited one, which goes last.
                // For example, stored stages 7, 8 and 9 with candidate 8 give 7, 9 and the new 8.
                val stages = previous.services
                    .filter { it.tripGroupId == candidate.tripGroupId && it.id != candidate.id } + candidate
                // The finally then leaves busy untouched, so it does not override whatever
                // confirmCircuitServices does with it.
                busyHandedOff = true
                busy.value = false
                confirmCircuitServices(stages, previous)
                return
            }
        }
        // The flush runs before reloadDocuments is set, so a failing flush ends in the catch
        // without a document reload.
        flushLatest(company.companyId)
        databaseReadyCompanyId.longValue = 0L
        saveState.value = "loading"
        reloadDocuments = true
        // Only the revision tag sees the copy that carries linkedDocumentId. The document request
        // itself still receives the unmodified candidate.
        val staged = candidate.copy(linkedDocumentId = linkedDocumentId)
        val revisionTag = withContext(Dispatchers.IO) {
            createRevisionTag(api, token, company, staged, candidate)
        }
        val rectified = withContext(Dispatchers.IO) {
            createDocument(api, token, request, candidate, revisionTag)
        }
        // The new sheet goes first. The old one is marked as rectified by it and is no longer a
        // draft. filterNot applies only to the mapped list and removes a stale entry with the new
        // id, so the result has no duplicate.
        documents.value = listOf(rectified) + documents.value.map {
            if (it.id == linkedDocumentId) it.copy(rectifiedByDocumentId = rectified.id, isDraft = false) else it
        }.filterNot { it.id == rectified.id }
        val allClientsNeedAttention = rectified.clientRegistrationStatus in setOf("review", "invalid")
        val resultMessage = "Servicio guardado y DeCA rectificado automáticamente · nueva hoja #${rectified.id}." +
                if (allClientsNeedAttention) " Revisa Clientes: hay una ficha ambigua o un NIF no permite identificar al cliente." else ""
        // When no notification is required and the driver is unchanged, the method returns before
        // notifying. The finally still reloads the documents.
        if (!requiresDriverNotification && originalService.driverMembershipId == candidate.driverMembershipId) {
            message.value = resultMessage
            error.value = allClientsNeedAttention
            return
        }
        try {
            val notifyResult = withContext(Dispatchers.IO) { notifyDriver(api, token, company, candidate, rectified) }
            if (notifyResult) {
                message.value = resultMessage
                error.value = allClientsNeedAttention
            } else {
                message.value = "$resultMessage El conductor no tiene un dispositivo con notificaciones activo."
                error.value = true
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of being reported as a
            // notification failure.
            throw e
        } catch (e: Exception) {
            message.value = "$resultMessage No se pudo avisar al conductor: ${e.message.orEmpty()}"
            error.value = true
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The seed is marked rectified so the form can be resubmitted. This catch also handles a
        // failed legacy check and errors that occur after the document was created.
        serviceSeed.value = candidate.copy(rectified = true)
        message.value = "No se pudo confirmar toda la rectificación. Actualiza la ficha y comprueba el DeCA vigente antes de volver a intentarlo. ${e.message.orEmpty()}"
        error.value = true
    } finally {
        if (reloadDocuments) {
            // Changing the key lets observers of reloadKey fetch the documents again, after any
            // successful or failed write attempt.
            reloadKey.intValue++
        }
        if (!busyHandedOff) {
            busy.value = false
        }
    }
}
