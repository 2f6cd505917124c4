/*
 * Draws one row of the dispatch list: it takes the service at the given index, looks up that
 * service's issues by id, and wraps a full-width white rounded card around DispatchServiceContent.
 * The card border switches color when any issue is urgent.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.DispatchIssue

import java.time.LocalDate

/**
 * Holds the data shared by every row, so each call differs only by index.
 */
internal class DispatchScreenItemContent(
    private val items: List<PassengerService>,
    private val pending: Map<Long, List<DispatchIssue>>,
    private val onEdit: (PassengerService) -> Unit,
    private val dayDelegate: MutableState<LocalDate>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // A service with no entry in pending gets an empty list, so hasIssue is false for it.
        val itemIssues = pending[item.id].orEmpty()
        // Estado recordado por servicio: se reinicia al cambiar el id.
        val expanded = remember(item.id) { mutableStateOf(false) }
        // Only urgent issues change the border, but the full issue list still goes to the content.
        val hasIssue = itemIssues.any { it.urgent }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
            border = BorderStroke(1.dp, if (hasIssue) Color(0xFFE8C0B8) else borderSoft),
        ) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // The content object is built and then invoked at once with the BoxWithConstraints
                // scope.
                DispatchServiceContent(itemIssues, hasIssue, onEdit, item, dayDelegate, expanded)(this)
            }
        }
    }
}
