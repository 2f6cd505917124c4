package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.FavoritesStore
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

private fun onBusyChanged(busyState: MutableState<Boolean>, busy: Boolean) {
    busyState.value = busy
}

// The new document goes first; the one it replaces is marked as superseded by it.
private fun onDocumentSaved(
    documents: MutableState<List<DecaDocument>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    document: DecaDocument,
    notice: String,
) {
                                                // When no listed document has replacedId as its id,
                                                // the map changes nothing and the new document is
                                                // only put in front of the list.
                                                val replacedId = document.replacesDocumentId

                                                val updatedDocuments = documents.value
                                                    .map { current ->
                                                        if (current.id == replacedId) {
                                                            current.copy(replacedByDocumentId = document.id, current = false)
                                                        } else {
                                                            current
                                                        }
                                                    }

                                                documents.value = updatedDocuments
                                                    .let { current -> (listOf(document) + current).distinctBy { doc -> doc.id } }
                                                // The error flag is set only when the notice
                                                // contains "No se pudo". An empty notice gives a
                                                // plain success message.
                                                showMessage(message, error, "Circuito guardado. Ya puedes consultar su PDF y QR.$notice",
                                                    notice.contains("No se pudo"))
}

private fun refreshDocument(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    document: DecaDocument,
) {
    // The fetch runs in the coroutine. This function returns before the PDF arrives.
    scope.launch { fetchDocumentPdf(busy, document, message, error) }
}

private fun startDraftFromDocument(
    message: MutableState<String>,
    error: MutableState<Boolean>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
    document: DecaDocument,
) {
    // A document whose Canarias data cannot be checked is never copied into a new draft.
    if (!document.canariasKnown) {
        showMessage(
            message,
            error,
            "No se pueden comprobar los datos de Canarias de esta hoja. " +
                "Actualiza el servidor antes de repetirla.",
            true,
        )
    } else {
        draft.value = document
        // Clearing revision makes the draft a new document rather than a rectification of this
        // one.
        revision.value = null
        screen.value = "new"
    }
}

// A rectification needs the operations loaded and saved, and the document's history resolved
// against the services that point at it.
private fun rectifyDocument(
    documents: MutableState<List<DecaDocument>>,
    opsData: MutableState<PassengerOpsData>,
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    snapshotConflict: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    pendingDecaServiceId: MutableLongState,
    pendingCanariasService: MutableState<PassengerService?>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
    document: DecaDocument,
) {
                                                // Only documents already in the list appear in this
                                                // map. This is why a history can stay UNKNOWN until
                                                // more pages are loaded, as the message below asks.
                                                val mappedDocuments = documents.value.associate { candidate ->
                                                    candidate.id to candidate.replacesDocumentId
                                                }
                                                // Ids of 0 or less mean the service has no document,
                                                // so they are dropped before the set is built.
                                                val linkedDocumentIds = opsData.value.services
                                                    .map { service -> service.decaDocumentId }
                                                    .filter { documentId -> documentId > 0L }
                                                    .toSet()
                                                // The lineage is worked out before any guard runs,
                                                // even when a guard later rejects the request.
                                                val lineage = revisionServiceLink(
                                                    document.id,
                                                    mappedDocuments,
                                                    linkedDocumentIds,
                                                )
                                                // If the ready company id differs from the current
                                                // one, the loaded services belong to no company or
                                                // to another one.
                                                if (
                                                    busy.value ||
                                                    databaseReadyCompanyId.longValue != companyId.value
                                                ) {
                                                    showMessage(
                                                        message,
                                                        error,
                                                        "Espera a que termine la carga de servicios antes de rectificar.",
                                                        true,
                                                    )
                                                } else if (
                                                    snapshotConflict.value ||
                                                    opsData.value != lastSavedData.value
                                                ) {
                                                    showMessage(
                                                        message,
                                                        error,
                                                        "Primero guarda o recarga la operativa antes de rectificar.",
                                                        true,
                                                    )
                                                } else if (!document.canariasKnown) {
                                                    showMessage(
                                                        message,
                                                        error,
                                                        "No se pueden comprobar los datos de Canarias de esta " +
                                                            "hoja. Actualiza el servidor antes de rectificar.",
                                                        true,
                                                    )
                                                } else if (lineage == RevisionServiceLink.UNKNOWN) {
                                                    showMessage(
                                                        message,
                                                        error,
                                                        "No se ha podido comprobar todo el historial de " +
                                                            "esta hoja. Usa 'Cargar más hojas' y vuelve a " +
                                                            "intentarlo.",
                                                        true,
                                                    )
                                                } else if (lineage == RevisionServiceLink.LINKED) {
                                                    // Only a service pointing at this exact document
                                                    // counts. A LINKED result with no such service means
                                                    // the loaded services are out of step with the
                                                    // documents.
                                                    val linkedService = opsData.value.services.firstOrNull { service ->
                                                        service.decaDocumentId == document.id
                                                    }
                                                    if (linkedService == null) {
                                                        showMessage(
                                                            message,
                                                            error,
                                                            "La hoja vigente no coincide con el servicio " +
                                                                "cargado. Recarga Servicios antes de rectificar.",
                                                            true,
                                                        )
                                                    } else {
                                                        // The draft is built from the service, while the
                                                        // revision keeps the document being rectified. The
                                                        // pending Canarias service is cleared so that only
                                                        // the DECA service link stays pending.
                                                        pendingDecaServiceId.longValue = linkedService.id
                                                        pendingCanariasService.value = null
                                                        draft.value = linkedService.toDecaDraft()
                                                        revision.value = document
                                                        screen.value = "new"
                                                    }
                                                } else {
                                                    // When no service is linked, the document itself is
                                                    // both the starting draft and the one being
                                                    // rectified.
                                                    draft.value = document
                                                    revision.value = document
                                                    screen.value = "new"
                                                }
}

private fun loadMoreDocuments(
    company: CompanyAccess,
    scope: CoroutineScope,
    loadingMoreDocuments: MutableState<Boolean>,
    documentsMutex: Mutex,
    documents: MutableState<List<DecaDocument>>,
    api: DecaApiClient,
    token: String,
    companyId: MutableState<Long>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
) {
    // This guard stops a second page load from starting while one is still in progress.
    if (loadingMoreDocuments.value) return
    // The company id is captured before launching. companyId is also passed as live state, so the
    // fetch has both the starting company and the current one.
    val targetCompanyId = company.companyId
    // The flag is set before launch, so a second call made before the coroutine runs still returns
    // early. The flag is handed to fetchMoreDocuments.
    loadingMoreDocuments.value = true
    scope.launch {
        fetchMoreDocuments(
            documentsMutex, targetCompanyId, documents, api, token, companyId, message, error,
            loadingMoreDocuments,
        )
    }
}

private fun requestStandaloneRevision(
    busy: MutableState<Boolean>,
    databaseReadyCompanyId: MutableLongState,
    companyId: MutableState<Long>,
    snapshotConflict: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    lastSavedData: MutableState<PassengerOpsData>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    standaloneRevisionId: MutableLongState,
    document: DecaDocument,
) {
                                                // This uses the same loading and unsaved-changes
                                                // checks as rectifyDocument, combined into one
                                                // message. The Canarias and lineage checks are not
                                                // repeated here.
                                                if (
                                                    busy.value ||
                                                    databaseReadyCompanyId.longValue != companyId.value ||
                                                    snapshotConflict.value ||
                                                    opsData.value != lastSavedData.value
                                                ) {
                                                    showMessage(
                                                        message,
                                                        error,
                                                        "Guarda o recarga la operativa antes de rectificar el " +
                                                            "circuito.",
                                                        true,
                                                    )
                                                } else {
                                                    // Only the document id is recorded here. Nothing
                                                    // else is changed.
                                                    standaloneRevisionId.longValue = document.id
                                                }
}
