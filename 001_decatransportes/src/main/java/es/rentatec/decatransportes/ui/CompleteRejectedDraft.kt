/*
 * Hands a rejected draft to its store to be completed, passing it on as is.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.StandaloneRejectedDraft
import es.rentatec.decatransportes.util.StandaloneRejectedDraftStore

/** Marks a rejected draft as completed. */
suspend fun completeRejectedDraft(
    rejectedStore: StandaloneRejectedDraftStore,
    original: StandaloneRejectedDraft
) {
    // No try/catch here, so any exception from completeRejected reaches the caller.
    rejectedStore.completeRejected(original)
}
