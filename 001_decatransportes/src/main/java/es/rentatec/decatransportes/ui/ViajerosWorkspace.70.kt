/*
 * Builds the header of a passenger-document list: a search bar tied to search and period state, a
 * row of status filter chips, and a count of shown versus loaded documents. All state is hoisted,
 * so this code only reads and writes the caller's MutableState values and never filters the lists
 * itself.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.DecaDocument

@Composable
private fun ViajerosDocumentsContent(
    searchState: MutableState<String>,
    periodState: MutableState<String>,
    filteredDocuments: List<DecaDocument>,
    uniqueDocuments: List<DecaDocument>,
    statusFilterState: MutableState<String>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The BoxWithConstraints scope is passed as this, which gives the search bar access to
            // the measured width limits of the full-width box.
            documentSearchBar(searchState, periodState, this)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each pair maps a stored key to a visible label. Clicking a chip writes its key into
            // statusFilterState. If the state holds any other value, no chip shows as selected.
            listOf("all" to "Todas", "current" to "Vigentes", "replaced" to "Sustituidas").forEach { (value, label) ->
                FilterChip(selected = statusFilterState.value == value, onClick = { statusFilterState.value = value }, label = { Text(label, fontSize = 11.sp) })
            }
            // The weighted spacer takes the leftover width, which pushes the count text to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // For example, 3 filtered out of 10 unique documents renders as "3 / 10 cargadas".
            Text("${filteredDocuments.size} / ${uniqueDocuments.size} cargadas", color = textMuted, fontSize = 11.sp)
        }
    }
}
