/*
 * Wraps closeRoute in a lambda; each call sets openState false and then calls onRevisionClosed.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

private fun circuitContentCloseRoute13(
    revisionDocumentId: Long,
    onRevisionClosed: () -> Unit,
    openState: MutableState<Boolean>,
): () -> Unit = { closeRoute(revisionDocumentId, onRevisionClosed, openState) }
