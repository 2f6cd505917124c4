/*
 * Sends a standalone circuit attempt through the journal, first linking it to at most one open
 * rejected draft whose stored resume attempt has the same body and expected version. A linked
 * draft claims the attempt before sending. Afterwards it is completed with an accepted response or
 * closed through completeRejectedDraft. Structured API rejections come back as the result rather
 * than being thrown.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.parseDocument
import es.rentatec.decatransportes.util.StandaloneCircuitAttempt
import es.rentatec.decatransportes.util.StandaloneCircuitJournal
import es.rentatec.decatransportes.util.StandaloneRejectedDraft
import es.rentatec.decatransportes.util.StandaloneRejectedDraftStore

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * resolvedParent and gateReason are in-out holders: the parent lookup runs only while
 * resolvedParent is empty and stores what it finds, and gateReason receives the refusal message
 * from an API error.
 */
internal suspend fun standaloneCircuitLauncherSendResult(
    resolvedParent: Ref.ObjectRef<StandaloneRejectedDraft?>,
    rejectedStore: StandaloneRejectedDraftStore,
    accountId: Long,
    company: CompanyAccess,
    journal: StandaloneCircuitJournal,
    attempt: StandaloneCircuitAttempt,
    api: DecaApiClient,
    token: String,
    gateReason: Ref.ObjectRef<String?>
): JSONObject {
    if (resolvedParent.element == null) {
        val drafts = rejectedStore.listOpen(accountId, company.companyId, company.membershipId).map { it.second }
        // Open rejected drafts whose stored resume attempt is this same attempt.
        val owners = drafts.filter { draft ->
            val linkedAttempt = rejectedStore.loadResume(draft)
            linkedAttempt != null &&
                linkedAttempt.bodyText() == attempt.bodyText() &&
                linkedAttempt.expectedVersion == attempt.expectedVersion
        }
        // Two matching drafts make ownership ambiguous, so require throws IllegalArgumentException
        // before anything is sent.
        require(owners.size <= 1) { "El intento pertenece a varios borradores; requiere revisión." }
        resolvedParent.element = owners.singleOrNull()
    }
    val original = resolvedParent.element
    if (original != null) {
        // A pending journal entry for this account and membership must be this same attempt; a
        // different body stops the send.
        journal.load(accountId, company.companyId, company.membershipId)?.let { existing ->
            require(existing.bodyText() == attempt.bodyText()) { "Recupera primero el intento pendiente." }
        }
        rejectedStore.claimResume(original, attempt.bodyText())
    }
    val result =
        journal.submit(attempt) { body ->
            try {
                api.submitStandaloneCircuit(token, body)
            } catch (error: DecaApiException) {
                gateReason.element = standaloneCircuitGateReason(error)
                // Only structured rejections that carry response data are handed back to
                // journal.submit as the response; any other API error propagates.
                if (!error.structuredRejection || error.responseData == null) throw error
                error.responseData
            }.also { response ->
                if (response.opt("ok") == true) {
                    // The accepted document is parsed here, so a malformed document throws inside
                    // the submission.
                    parseDocument(response.getJSONObject("document"))
                }
            }
        }
    // An accepted correction completes the draft; a refused one, already kept as its own draft, replaces it.
    if (original != null) {
        if (result.opt("ok") == true) rejectedStore.complete(original, result) else completeRejectedDraft(rejectedStore, original)
    }
    return result
}

/** The subscription or permission refusal that closes standalone circuits, shown in place of the form; null for any other failure. */
internal fun standaloneCircuitGateReason(error: DecaApiException): String? =
    error.message.takeIf { error.status == 402 || error.status == 403 }
