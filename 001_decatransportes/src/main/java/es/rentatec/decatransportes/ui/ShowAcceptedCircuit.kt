/*
 * Finishes the display of an accepted circuit receipt. It parses the returned document and picks a
 * driver-notice suffix. Off the main thread, it closes at most one open rejected draft matching
 * the accepted attempt, marks the receipt path as shown and reloads the unseen receipts. Only then
 * does it hand the document and notice to the caller. Any non-cancellation failure sets a message
 * instead, and busy is always cleared.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.parseDocument
import es.rentatec.decatransportes.util.AcceptedCircuitReceipt
import es.rentatec.decatransportes.util.StandaloneCircuitAcceptedStore
import es.rentatec.decatransportes.util.StandaloneRejectedDraftStore
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showAcceptedCircuit(
    receipt: AcceptedCircuitReceipt,
    onDocument: (DecaDocument, String) -> Unit,
    onBusyChange: (Boolean) -> Unit,
    rejectedStore: StandaloneRejectedDraftStore,
    accountId: Long,
    company: CompanyAccess,
    acceptedStore: StandaloneCircuitAcceptedStore,
    path: Path,
    receipts: MutableState<List<Pair<Path, AcceptedCircuitReceipt>>>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Parsing comes before any store write, so a malformed document leaves drafts and the shown
    // mark untouched.
    try {
        val document = parseDocument(receipt.response.getJSONObject("document"))
        // A missing notification object or any other status yields an empty suffix. The leading
        // spaces let the text be appended to another sentence.
        val notice = when (receipt.response.optJSONObject("document_notification")
            ?.optString("status")) {
            "queued" -> " Aviso a los " +
                "conductores en preparación."

            "unavailable" -> " No se pudo " +
                "preparar el aviso a los " +
                "conductores; comprueba el " +
                "documento."

            else -> ""
        }
        withContext(Dispatchers.IO) {
            // Open rejected drafts whose saved attempt is the one that was just accepted
            val matches = rejectedStore
                .listOpen(
                    accountId,
                    company.companyId,
                    company.membershipId,
                )
                .map { (_, draft) -> draft }
                .filter { draft ->
                    val attempt = rejectedStore
                        .loadResume(draft)
                    // A draft matches only if it has a resumable attempt whose body text and
                    // expected version both equal the accepted attempt's.
                    attempt != null &&
                        attempt.bodyText() ==
                        receipt.attempt.bodyText() &&
                        attempt.expectedVersion ==
                        receipt.attempt.expectedVersion
                }
            // Two or more matches throw here, and the error is caught below as a generic failure.
            // In that case no draft is completed and the path is not marked shown.
            require(matches.size <= 1)
            matches.singleOrNull()?.let { draft ->
                rejectedStore.complete(
                    draft,
                    receipt.response,
                )
            }
            // This runs after draft completion, so a failing completion leaves the receipt
            // unmarked.
            acceptedStore.markShown(
                path,
                accountId,
                company.companyId,
                company.membershipId,
            )
        }
        // The reload follows markShown, so the list reflects that mark.
        receipts.value = withContext(Dispatchers.IO) {
            acceptedStore.listUnseen(
                accountId,
                company.companyId,
                company.membershipId,
            )
        }
        // This is reached only after every store update has succeeded.
        onDocument(document, notice)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing the error message.
        throw error
    } catch (_: Exception) {
        message.value =
            "No se pudo confirmar la lectura; la hoja guardada sigue disponible."
    } finally {
        // This runs on success, failure and cancellation alike.
        busy.value = false
        onBusyChange(false)
    }
}
