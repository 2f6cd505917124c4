package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.StandaloneCircuitAttempt
import es.rentatec.decatransportes.util.StandaloneRejectedDraft
import es.rentatec.decatransportes.util.StandaloneRejectedDraftStore

/** Loads the circuit attempt to resume from a rejected draft. */
suspend fun resumeRejectedDraft(
    rejectedStore: StandaloneRejectedDraftStore,
    resolvedParent: StandaloneRejectedDraft,
): StandaloneCircuitAttempt = rejectedStore.loadResume(resolvedParent)
