/*
 * Renders one row of a lazy list of driver accesses: Item takes the entry at the given index,
 * which must lie within items, and shows it as a DriverCard inside a full-width white surface with
 * 6 dp rounded corners. Every row receives the same busy flag, shared editing state and callbacks.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DriverAccess

private class DriverListItem(
    private val items: List<DriverAccess>,
    private val busy: Boolean,
    private val editing: MutableState<Boolean>,
    private val onInvite: (DriverAccess) -> Unit,
    private val onToggle: (DriverAccess) -> Unit
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val d = items[index]
        // Each row remembers its own actions flag, so opening actions on one card leaves the
        // others untouched.
        val actions = remember { mutableStateOf(false) }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(6.dp),
            color = Color.White
        ) {
            DriverCard(d, busy, editing, actions, onInvite, onToggle)
        }
    }
}
