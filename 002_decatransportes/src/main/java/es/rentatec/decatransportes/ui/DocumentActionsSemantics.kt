/*
 * Semantics block that gives a document's "more actions" control a spoken label built from the
 * document's id.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import es.rentatec.decatransportes.model.DecaDocument

internal class DocumentActionsSemantics(
    private val document: DecaDocument
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semanticsPropertyReceiver: SemanticsPropertyReceiver) {
        // The id is read when the block runs, so each row's control gets its own label and screen
        // readers can tell them apart.
        semanticsPropertyReceiver.contentDescription = "Más acciones de DeCA ${document.id}"
    }
}
