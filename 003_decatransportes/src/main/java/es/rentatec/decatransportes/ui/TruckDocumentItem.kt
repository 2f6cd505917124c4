/*
 * Adds one lazy-list entry per document, each drawn as a full-width white elevated card with
 * rounded corners. The body of each card is delegated to TruckDocumentBoxContent. The callbacks,
 * the canCreate flag and the shared qrDoc state are passed unchanged to every row, so this
 * function only fixes the card styling and holds no state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import es.rentatec.decatransportes.model.TruckDocument

/**
 * The capitalised name is kept even though this is a LazyListScope extension.
 */
@Suppress("FunctionName")
internal fun LazyListScope.TruckDocumentItem(
        documents: List<TruckDocument>,
        onPdf: (TruckDocument) -> Unit,
        onRepeat: (TruckDocument) -> Unit,
        canCreate: Boolean,
        onRevision: (TruckDocument) -> Unit,
        qrDoc: MutableState<TruckDocument?>,
) {
    // No key lambda is given, so rows are identified by their position in the list.
    items(documents) { item ->
        ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(15.dp),
                colors =
                        CardDefaults.elevatedCardColors(
                                containerColor = Color.White,
                        ),
                elevation =
                        CardDefaults.elevatedCardElevation(
                                defaultElevation = 1.dp,
                                hoveredElevation = 3.dp,
                        ),
        ) {
            // The content gets the constraints of the padded card area.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
                // The same qrDoc state object goes to every row, so a write from any row is
                // visible to all of them.
                TruckDocumentBoxContent(
                    item = item,
                    onPdf = onPdf,
                    onRepeat = onRepeat,
                    canCreate = canCreate,
                    onRevision = onRevision,
                    qrDoc = qrDoc,
                )
            }
        }
    }
}
