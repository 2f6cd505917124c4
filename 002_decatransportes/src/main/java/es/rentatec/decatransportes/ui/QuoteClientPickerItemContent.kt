/*
 * Draws one row of a client picker list. The row has a full-width outlined button that selects the
 * client at the given index. When an edit callback was supplied, it also has a right-aligned text
 * button that triggers editing. Each click handler is a small callable class, remembered per
 * callback and client so recomposition reuses it.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerClient

/** tipo de Lazy lista row: ítem en la lista */
private class QuoteClientPickerItemContent(
    private val items: List<PassengerClient>,
    private val onSelect: (PassengerClient) -> Unit,
    private val onEdit: ((PassengerClient) -> Unit)?,
) {
    /** renderiza la interfaz: ítem en la lista */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the lookup throws.
        val client = items[index]
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Keyed on both callback and client, so a changed client or callback builds a new
            // handler instead of reusing a stale one.
            val onClick = remember(onSelect, client) { SelectClientAction(onSelect = onSelect, client = client) }
            OutlinedButton(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(12.dp),
            ) {
                ClientButtonLabel(client = client)
            }
            if (onEdit != null) {
                val edit = onEdit
                val editAction = remember(edit, client) { EditClientAction(onEdit = edit, client = client) }
                TextButton(onClick = editAction, modifier = Modifier.align(Alignment.End)) {
                    RentaTecEditLabel()
                }
            }
        }
    }
}

/**
 * Binds one client to the select callback, so the button's onClick takes no arguments.
 */
private class SelectClientAction(
    private val onSelect: (PassengerClient) -> Unit,
    private val client: PassengerClient,
) : () -> Unit {
    override fun invoke() = onSelect(client)
}

/**
 * The same binding for the edit callback; it is built only when onEdit is non-null.
 */
private class EditClientAction(
    private val onEdit: (PassengerClient) -> Unit,
    private val client: PassengerClient,
) : () -> Unit {
    override fun invoke() = onEdit(client)
}
