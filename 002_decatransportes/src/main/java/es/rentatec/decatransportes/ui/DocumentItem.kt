/*
 * Draws one document as a full-width white card with rounded corners and a soft border. Its
 * contents come from ViajerosDocumentRowContent, which receives the document, all the callbacks
 * and a menu-open flag that belongs to this document alone.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DecaDocument

@Composable
fun DocumentItem(
    doc: DecaDocument,
    onOpenPdf: (DecaDocument) -> Unit,
    canCreateDocuments: Boolean,
    onRepeatTrip: (DecaDocument) -> Unit,
    onRevisionSettlementOnly: (DecaDocument) -> Unit,
    onRevision: (DecaDocument) -> Unit,
    qrFor: androidx.compose.runtime.MutableState<DecaDocument?>
) {
    // Keyed on doc.id, so the menu starts closed when the card shows a different document but
    // keeps its state across recompositions of the same one.
    val actions = remember(doc.id) { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        border = BorderStroke(1.dp, borderSoft)
    ) {
        // ViajerosDocumentRowContent(...) returns a function value, and the trailing () calls it
        // here inside the Surface's content.
        ViajerosDocumentRowContent(doc, onOpenPdf, actions, canCreateDocuments, onRepeatTrip, onRevisionSettlementOnly, onRevision, qrFor)()
    }
}
