/*
 * Settles a stored credit-document attempt against the server and journal, then updates the shared
 * UI states. A rejected attempt is only journaled, while other attempts first fetch the document.
 * An accepted one is then passed to onConfirmed and journaled, and one with neither mark is
 * reloaded from the journal. Every run goes through finish, which reports failures and clears
 * busyState.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CreditDocumentRecoveryCheck(
    private val pendingDocument: PendingCreditDocument,
    private val onConfirmed: (DecaDocument) -> Unit,
    private val journal: CreditDocumentJournal,
    private val pendingState: MutableState<PendingCreditDocument?>,
    private val api: DecaApiClient,
    private val token: String,
    private val accountId: Long,
    private val companyId: Long,
    private val errorState: MutableState<String>,
    private val busyState: MutableState<Boolean>
) {
    suspend operator fun invoke() = finish {
        if (pendingDocument.rejected != null) {
            withContext(Dispatchers.IO) { journal.recordRejected(pendingDocument) }
            pendingState.value = null
            // Leaves only the lambda, so finish's finally still clears busyState.
            return@finish
        }
        // Runs before the accepted check, so a failed fetch reaches finish's catch in both
        // remaining cases.
        val document = withContext(Dispatchers.IO) {
            api.fetchDocument(token, pendingDocument)
        }
        if (pendingDocument.accepted != null) {
            // Runs before recordAccepted; if recording then fails, the attempt stays pending
            // despite this callback having run.
            onConfirmed(document)
            withContext(Dispatchers.IO) { journal.recordAccepted(pendingDocument) }
            pendingState.value = null
        } else {
            // May set null if the journal holds nothing for this account and company.
            pendingState.value = withContext(Dispatchers.IO) {
                journal.load(accountId, companyId)
            }
        }
    }

    private suspend fun finish(
        action: suspend () -> Unit
    ) {
        try {
            action()
        } catch (error: CancellationException) {
            // Kept ahead of the Exception catch, since CancellationException is an Exception
            // subclass and cancellation would otherwise be reported as a failed check.
            throw error
        } catch (error: Exception) {
            // Keep the stored attempt; fall back to the current one if it can't be reloaded
            val updated = runCatching {
                withContext(Dispatchers.IO) {
                    journal.load(accountId = accountId, companyId = companyId)
                }
            }.getOrNull() ?: pendingDocument
            pendingState.value = updated
            errorState.value = "No se pudo completar la comprobaci\u00f3n. El intento se conserva."
        } finally {
            // Runs on success, early return, failure and cancellation alike.
            busyState.value = false
        }
    }
}
