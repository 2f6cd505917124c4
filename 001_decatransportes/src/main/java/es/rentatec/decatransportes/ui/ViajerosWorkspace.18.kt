/*
 * Private helpers that update Compose state holders owned by the caller. One sets the busy flag.
 * Another merges a newly saved document into the shown list and posts a notice. A third starts a
 * coroutine that fetches a document's PDF, passing the same busy, message and error states
 * through.
 */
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
                                                val replacedId = document.replacesDocumentId

                                                // When replacesDocumentId matches no id in the list,
                                                // every entry is kept unchanged.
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
                                                // The message is flagged as an error only when the
                                                // notice contains "No se pudo"; otherwise it shows
                                                // as success.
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
    // launch returns at once; the fetch runs later in the scope.
    scope.launch { fetchDocumentPdf(busy, document, message, error) }
}
