/*
 * Rectifies the document linked to an edited passenger service after fetching that document again
 * from the server. A Canarias document opens a rectification form for the user to finish. A
 * circuit in whole-circuit mode is handed to confirmCircuitServices. Any other case flushes
 * pending data, stages a PC revision and creates a new linked document, optionally notifying the
 * driver. The shared busy flag is raised on entry and cleared in finally, unless the circuit path
 * took over, and data is reloaded only if the flush ran.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.PassengerService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun rectifyCircuitService(
    ctx: ServicesContext,
    candidate: PassengerService,
    linkedId: Long,
    previous: PassengerService,
    shouldNotifyDriver: Boolean,
    request: CreateDocumentRequest,
) {
    val busy = ctx.busy
    val api = ctx.api
    val token = ctx.token
    val company = ctx.company
    val opsData = ctx.opsData
    val serviceSeed = ctx.serviceSeed
    val message = ctx.message
    val error = ctx.error
    val documents = ctx.documents
    busy.value = true
    var dataReloaded = false
    // Once set, finally leaves busy alone, because control and the busy flag have passed to
    // confirmCircuitServices.
    var operationDelegated = false
    try {
        // La hoja vinculada se obtiene de nuevo del servidor.
        val document = withContext(Dispatchers.IO) { api.canariasAwareDocument(token, company.companyId, linkedId) }
        if (document.canarias != null) {
            // If the server cannot stage a circuit leg, the candidate goes back into the editor
            // seed so the edits survive, and the message is flagged as an error.
            if (candidate.tripGroupId > 0 && !opsData.value.pcCircuitLegStageSupported) {
                serviceSeed.value = candidate
                showMessage(
                    message,
                    error,
                    "Actualiza el servidor para rectificar una jornada del circuito. No se ha modificado el servicio.",
                    true,
                )
                return
            }
            // Nothing is saved at this point; the changes persist only when the user creates the
            // rectification from the opened form.
            ctx.openRectification(candidate, document)
            showMessage(
                message,
                error,
                "Comprueba los datos de Canarias y crea la rectificación para guardar los cambios del servicio.",
            )
            return
        }
        if (candidate.tripGroupId > 0) {
            // La vista previa del circuito decide si la hoja se rectifica por servicio.
            val preview = withContext(Dispatchers.IO) {
                api.circuitDocumentPreview(token, company.companyId, candidate.tripGroupId)
            }
            // A preview with documentMode "per_service", or with no current document but legacy
            // ids such as [12], takes the per-service path. Anything else confirms the whole
            // circuit.
            if (preview.documentMode == "per_service" || (preview.current == null && preview.legacyDocumentIds.isNotEmpty())) {
                // Checks the candidate id, the linked id and the previous mobileRevision, so a
                // stale edit fails before anything is written.
                if (!preview.permitsLegacyRevision(candidate.id, linkedId, previous.mobileRevision)) {
                    throw IllegalStateException(
                        "Actualiza el circuito: la hoja histórica o su jornada han cambiado."
                    )
                }
            } else {
                val freshOps = opsData.value
                // Se confirma el circuito con los demás tramos cargados y el servicio editado.
                val loadedServices = freshOps.services.filter { it.tripGroupId == candidate.tripGroupId }
                // Swaps the loaded copy of the edited leg for the candidate: for legs 5, 6 and 7
                // with candidate 6, the list becomes 5, 7 and the edited 6.
                val circuitServices = loadedServices.filter { it.id != candidate.id } + candidate
                operationDelegated = true
                busy.value = false
                confirmCircuitServices(ctx, circuitServices)
                return
            }
        }
        ctx.flush()
        // Set right after the flush so finally reloads even if staging or document creation fails.
        dataReloaded = true
        // El servicio se prepara ligado a la hoja que se rectifica.
        val editableCandidate = candidate.copy(
            decaDocumentId = linkedId,
        )
        val tag = withContext(Dispatchers.IO) {
            // The last argument tells the server whether the service belongs to a circuit.
            api.stagePcRevision(token, company.companyId, editableCandidate, candidate.tripGroupId > 0L)
        }
        val newDocument = withContext(Dispatchers.IO) {
            createLinkedDocument(api, token, request, candidate, tag)
        }
        // Interfaz optimista inmediata hasta recargar.
        documents.value = listOf(newDocument) +
            documents.value.map { loaded ->
                if (loaded.id == linkedId) {
                    // The rectified document is marked as superseded by the new one and no longer
                    // current. The later filter drops any loaded copy sharing the new id, so the
                    // prepended document appears only once.
                    loaded.copy(
                        supersededById = newDocument.id,
                        isCurrent = false,
                    )
                } else {
                    loaded
                }
            }.filterNot { it.id == newDocument.id }
        // A client status of "review" or "invalid" appends a hint and shows the message as an
        // error.
        val clientNeedsReview = newDocument.clientRegistrationStatus in setOf("review", "invalid")
        val clientMessage = if (clientNeedsReview) {
            " Revisa Clientes: hay una ficha ambigua o un NIF no permite identificar al cliente."
        } else {
            ""
        }
        val result = "Servicio guardado y DeCA rectificado automáticamente · nueva hoja #${newDocument.id}.$clientMessage"
        // The driver is notified when asked, or whenever the assigned driver changed.
        if (shouldNotifyDriver || previous.driverMembershipId != candidate.driverMembershipId) {
            try {
                val notified = withContext(Dispatchers.IO) {
                    notifyDocumentDelivered(api, token, company, candidate, newDocument)
                }
                if (notified) {
                    showMessage(message, error, result, clientNeedsReview)
                } else {
                    showMessage(
                        message,
                        error,
                        "$result El conductor no tiene un dispositivo con notificaciones activo.",
                        true,
                    )
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown. Other notification failures only extend the message,
                // because the new document already exists.
                throw cancelled
            } catch (notificationError: Exception) {
                val base = notificationError.message.orEmpty()
                showMessage(message, error, "$result No se pudo avisar al conductor: $base", true)
            }
        } else {
            showMessage(message, error, result, clientNeedsReview)
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        // The editor keeps the candidate, flagged decaNeedsUpdate, so the user can retry from the
        // same data.
        serviceSeed.value = candidate.copy(decaNeedsUpdate = true)
        val base = failure.message.orEmpty()
        showMessage(
            message,
            error,
            "No se pudo confirmar toda la rectificación. Actualiza la ficha y comprueba el DeCA vigente antes de volver a intentarlo. $base",
            true,
        )
    } finally {
        if (dataReloaded) ctx.reload()
        if (!operationDelegated) busy.value = false
    }
}
