/*
 * Click handler that first closes a document's actions menu by setting the flag false, then passes
 * the document to onRevision.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.DecaDocument

internal class RevisionAction(
    private val onRevision: (DecaDocument) -> Unit,
    private val document: DecaDocument,
    private val actionsDelegate: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        actionsDelegate.value = false

        onRevision(document)
    }
}
