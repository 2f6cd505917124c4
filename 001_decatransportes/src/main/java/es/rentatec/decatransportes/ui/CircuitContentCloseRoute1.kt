package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

/**
 * Builds the callback only; closeRoute runs when it is invoked, with this revision id.
 */
internal fun circuitContentCloseRoute1(
    revisionDocumentId: Long,
    onRevisionClosed: () -> Unit,
    openState: MutableState<Boolean>,
): () -> Unit = { closeRoute(revisionDocumentId, onRevisionClosed, openState) }

/** Closes the revision route of sheet revisionDocumentId: the route is no longer shown and its caller is told. */
private fun closeRoute(@Suppress("UNUSED_PARAMETER") revisionDocumentId: Long, onRevisionClosed: () -> Unit, openState: MutableState<Boolean>) {
    openState.value = false
    onRevisionClosed()
}
