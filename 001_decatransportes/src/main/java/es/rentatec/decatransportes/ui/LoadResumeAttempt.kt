/*
 * Hands a selected rejected draft to the store's loadResume and returns the resulting circuit
 * attempt.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.StandaloneCircuitAttempt
import es.rentatec.decatransportes.util.StandaloneRejectedDraft
import es.rentatec.decatransportes.util.StandaloneRejectedDraftStore

/**
 * Adds no checks or handling of its own, so any failure in loadResume reaches the caller.
 */
internal fun loadResumeAttempt(
    rejectedStore: StandaloneRejectedDraftStore,
    selected: StandaloneRejectedDraft,
): StandaloneCircuitAttempt = rejectedStore.loadResume(selected)
