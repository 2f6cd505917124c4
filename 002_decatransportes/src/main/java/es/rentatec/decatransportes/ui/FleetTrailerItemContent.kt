/*
 * Draws the trailer at a given list index as a white ElevatedCard with 15 dp corners and 1 dp
 * elevation, rising to 3 dp on hover, in the index-based shape of lazy-list item content;
 * FleetTrailerCardContent fills the card.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.TruckTrailer

class FleetTrailerItemContent(
    private val items: List<*>,
    private val onToggleTrailer: (Any?) -> Any?,
    private val busy: Boolean,
    private val editTrailerDelegate: MutableState<Any?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int
    ): Unit {
        // An index outside the list, or an element that is null or not a TruckTrailer, throws here
        // before any card is drawn.
        val tr = items[index] as TruckTrailer
        // The callback, busy flag and edit state reach the card content unchanged; this class adds
        // only the frame.
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(15.dp),
            colors = CardDefaults.elevatedCardColors(containerColor = Color.White), // Tarjeta blanca
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 1.dp, hoveredElevation = 3.dp),
            content = { FleetTrailerCardContent(tr, onToggleTrailer, busy, editTrailerDelegate).invoke(this) }
        )
    }
}
