package es.rentatec.decatransportes.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.CreditDocumentRejectedException
import es.rentatec.decatransportes.util.PendingCreditDocument
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A Solo DeCa sheet may be made only once the credit-document journal has been read without
 * failure and no earlier attempt waits to be recovered; an attempt the server refused may be
 * replaced while its data are being edited.
 */
internal fun ensureSoloDecaRecoveryReady(
    creditDocumentReady: Boolean,
    creditDocumentError: Boolean,
    hasPendingCreditDocument: Boolean,
    editingRejectedCredit: Boolean = false,
) {
    check(creditDocumentReady && !creditDocumentError) {
        "No se puede comprobar una hoja pendiente. Revisa el aviso antes de crear otra hoja."
    }
    check(!hasPendingCreditDocument || editingRejectedCredit) {
        "Hay una hoja pendiente de confirmar; recupérala antes de crear otra."
    }
}

/** Freezes a credit sheet in the journal; a refused attempt whose data were edited is archived first. */
internal suspend fun createPendingCreditDocument(
    api: DecaApiClient,
    token: String,
    accountId: Long,
    request: CreateDocumentRequest,
    notifyConductor: Boolean,
    journal: CreditDocumentJournal,
): PendingCreditDocument {
    journal.load(accountId, request.companyId)?.takeIf { it.rejected != null }?.let { journal.recordRejected(it) }
    return prepareCreditDocumentFor(api, token, accountId, request, notifyConductor, journal)
}

/**
 * Sends the frozen credit sheet, or a plain one when no credit is used. A refusal that proves
 * this exact body made nothing is journaled with its reason, so the draft can be edited; any
 * other failure leaves the attempt for recovery.
 */
internal suspend fun createCreditDocument(
    pending: PendingCreditDocument?,
    api: DecaApiClient,
    token: String,
    journal: CreditDocumentJournal,
    request: CreateDocumentRequest,
    notifyConductor: Boolean,
): DecaDocument {
    if (pending == null) return api.createDocument(token, request, notifyConductor)
    try {
        return submitCreditDocument(api, token, pending, journal)
    } catch (refused: DecaApiException) {
        journal.save(pending.copy(rejected = verifiedRefusal(pending, refused) ?: throw refused))
        throw CreditDocumentRejectedException()
    }
}

/** The server's reason, when its refusal proves that this exact body made nothing. */
private fun verifiedRefusal(pending: PendingCreditDocument, refused: DecaApiException): String? =
    refused.responseData?.let { reply -> runCatching { pending.verifiedRejection(reply) }.getOrNull() }
        ?.let { proof -> proof.optString("message").ifBlank { refused.message } }

internal fun reloadPendingCreditDocument(
    journal: CreditDocumentJournal,
    accountId: Long,
    company: CompanyAccess,
): PendingCreditDocument? = journal.load(accountId, company.companyId)

internal sealed interface CreditRecoveryConfirmResult {
    class Accepted(val document: DecaDocument) : CreditRecoveryConfirmResult
    class Rejected(val message: String) : CreditRecoveryConfirmResult
    class Unresolved(val message: String) : CreditRecoveryConfirmResult
}

/**
 * Settles a stored attempt: a proof already kept gives its sheet, a kept refusal its reason, and
 * an attempt without either is sent again unchanged, which the server answers once per request.
 */
internal suspend fun confirmCreditDocument(
    pending: PendingCreditDocument,
    api: DecaApiClient,
    token: String,
    journal: CreditDocumentJournal = CreditDocumentJournal(),
): CreditRecoveryConfirmResult = withContext(Dispatchers.IO) {
    try {
        when {
            pending.rejected != null -> CreditRecoveryConfirmResult.Rejected(pending.rejected)
            pending.accepted != null -> CreditRecoveryConfirmResult.Accepted(api.fetchDocument(token, pending))
            else -> CreditRecoveryConfirmResult.Accepted(submitCreditDocument(api, token, pending, journal))
        }
    } catch (error: CancellationException) {
        throw error
    } catch (refused: DecaApiException) {
        verifiedRefusal(pending, refused)?.let { CreditRecoveryConfirmResult.Rejected(it) }
            ?: CreditRecoveryConfirmResult.Unresolved(refused.message)
    } catch (error: Exception) {
        CreditRecoveryConfirmResult.Unresolved(error.message ?: "No se pudo confirmar la hoja. Se conserva el intento.")
    }
}

@Composable
internal fun RetryLabel() = Text("Reintentar")

@Composable
internal fun DismissLabel() = Text("Cerrar")
