/*
 * Saves one standalone travel-sheet document and then updates the screen state that the caller
 * passes in as mutable holders. When the credit status is in credits mode, a pending credit record
 * is prepared and journaled on the IO dispatcher before the create call, then read back from the
 * journal afterwards. Otherwise createCreditDocument runs with a null pending value. On success,
 * the new document leads the list and the view switches to documents. On any failure, the stored
 * journal entry decides between recovering a credit document and flagging the create as uncertain,
 * and the exception is always rethrown.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.CreditStatus
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.shouldNotifyStandaloneDocument
import es.rentatec.decatransportes.util.CreditDocumentJournal
import es.rentatec.decatransportes.util.PendingCreditDocument
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSoloViajerosDocument(
    company: CompanyAccess,
    request: CreateDocumentRequest,
    uncertainCreate: MutableState<Boolean>,
    creditDocumentReady: MutableState<Boolean>,
    creditDocumentError: MutableState<Boolean>,
    pendingCreditDocument: MutableState<PendingCreditDocument?>,
    editingRejectedCredit: MutableState<Boolean>,
    creditStatus: MutableState<CreditStatus?>,
    api: DecaApiClient,
    token: String,
    accountId: Long,
    creditDocumentJournal: CreditDocumentJournal,
    recoveredCreditReason: MutableState<String>,
    documents: MutableState<List<DecaDocument>>,
    sessionPlates: MutableState<List<String>>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    draft: MutableState<DecaDocument?>,
    revision: MutableState<DecaDocument?>,
    screen: MutableState<String>,
    reload: MutableIntState
) {
    // These checks sit outside the try, so a failed precondition throws before any request is made
    // and never reaches the recovery code below; a create still marked uncertain blocks every
    // later save.
    check(company.access.documentsCreate && !uncertainCreate.value)
    ensureSoloDecaRecoveryReady(
        creditDocumentReady.value,
        creditDocumentError.value,
        pendingCreditDocument.value != null,
        editingRejectedCredit.value
    )
    // Only documents unlinked from a mobile service are accepted, so the service id must be
    // exactly zero.
    check(request.mobileServiceId == 0L) { "Este plan crea documentos independientes de la gestión de servicios." }
    try {
        // The last two arguments are fixed, so the decision depends only on the replaced document
        // id and the zero service id.
        val notifyConductor = shouldNotifyStandaloneDocument(
            request.replacesDocumentId,
            request.mobileServiceId,
            false,
            0L
        )
        // Only the exact string "credits" enables the pending step; a null status counts as not
        // credits.
        val creditPreparedByStatus = creditStatus.value?.effectiveMode == "credits"
        val pendingToCreate = if (creditPreparedByStatus) {
            withContext(Dispatchers.IO) {
                createPendingCreditDocument(
                    api = api,
                    token = token,
                    accountId = accountId,
                    request = request,
                    notifyConductor = notifyConductor,
                    journal = creditDocumentJournal
                )
            }
        } else {
            null
        }
        // The pending document is published before the create call, so it is already in state
        // while the request runs.
        if (pendingToCreate != null) {
            pendingCreditDocument.value = pendingToCreate
            editingRejectedCredit.value = false
            recoveredCreditReason.value = ""
        }
        val created = withContext(Dispatchers.IO) {
            createCreditDocument(
                pending = pendingToCreate,
                api = api,
                token = token,
                journal = creditDocumentJournal,
                request = request,
                notifyConductor = notifyConductor
            )
        }
        // The journal is read again after a successful credit create, and the result may be null
        // when nothing is left pending.
        if (pendingToCreate != null) {
            val remainingCredit = withContext(Dispatchers.IO) {
                reloadPendingCreditDocument(creditDocumentJournal, accountId, company)
            }
            pendingCreditDocument.value = remainingCredit
        }
        // The new document is placed first so that distinctBy keeps it over any older copy with
        // the same id. With ids [5, 7], replacesDocumentId 5 and new id 9, the result is [9, 5
        // superseded by 9 and not current, 7].
        documents.value = (listOf(created) + documents.value.map { document ->
            if (document.id == request.replacesDocumentId) {
                document.copy(supersededById = created.id, isCurrent = false)
            } else {
                document
            }
        }).distinctBy { it.id }
        // Duplicates are compared trimmed and uppercased, but the first spelling is kept. New
        // "1234abc" plus ["1234ABC ", "", "5678XYZ"] gives ["1234abc", "5678XYZ"], capped at 100
        // entries.
        sessionPlates.value = (listOf(created.matricula) + sessionPlates.value)
            .filter { it.isNotBlank() }
            .distinctBy { it.trim().uppercase() }
            .take(100)
        val notificationStatus = created.documentNotificationStatus
        val notificationMessage = when (notificationStatus) {
            "queued" -> " Aviso al conductor en preparación."
            "unavailable" -> " La hoja está guardada, pero no se pudo preparar el aviso al conductor."
            else -> ""
        }
        message.value = "Hoja DeCa guardada. Ya puedes consultar su PDF y QR.$notificationMessage"
        // The message still reports success, and the error flag is only raised here, never
        // cleared.
        if (created.documentNotificationStatus == "unavailable") {
            error.value = true
        }
        draft.value = null
        revision.value = null
        screen.value = "documents"
        // Bumping the counter signals observers of reload to refresh.
        reload.intValue += 1
    } catch (exception: Exception) {
        // Coroutine cancellation is passed on untouched and skips the recovery logic.
        if (exception is CancellationException) throw exception
        // If the journal cannot be read, the error flag is set and the code continues as if no
        // credit were stored.
        val storedCredit = try {
            withContext(Dispatchers.IO) {
                loadStoredCreditDocument(creditDocumentJournal, accountId, company)
            }
        } catch (_: Exception) {
            creditDocumentError.value = true
            null
        }
        if (storedCredit != null) {
            pendingCreditDocument.value = storedCredit
            editingRejectedCredit.value = false
            // A rejected stored credit keeps the user on the current screen for editing.
            if (storedCredit.rejected == null) {
                screen.value = "documents"
            }
        } else if (
            exception !is DecaApiException ||
            !exception.structuredRejection ||
            exception.status == 409
        ) {
            uncertainCreate.value = true
            screen.value = "documents"
        }
        // The caller always sees the failure, even after the recovery state is set.
        throw exception
    }
}
