/*
 * Records one stock movement for a single workshop part. It collects a direction, a quantity, an
 * optional linked order and a reason in state remembered by WorkshopStockDialog, then hands them
 * to onSave as a signed amount, an order id and the reason. The direction chips and the order
 * picker are shown only when allowIncoming is true. orderLabel formats the text of each order
 * chip.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopStockPart

@Composable
private fun WorkshopStockDialog(
    part: WorkshopStockPart,
    title: String,
    confirmText: String,
    allowIncoming: Boolean,
    orders: List<WorkshopOrder>,
    onDismiss: () -> Unit,
    onSave: (Int, Long, String) -> Unit
) {
    // The dialog starts as outgoing when allowIncoming is false, and it stays outgoing because no
    // direction chips are shown to change it. Every save in that mode therefore sends a negative
    // amount.
    var outgoing by remember { mutableStateOf(!allowIncoming) }
    var quantity by remember { mutableStateOf("1") }
    // 0L stands for no linked order. It stays 0L until an order chip is tapped.
    var orderId by remember { mutableLongStateOf(0L) }
    var reason by remember { mutableStateOf("") }
    var orderQuery by remember { mutableStateOf("") }

    // The confirm button is enabled only when the quantity parses as an Int above zero and, if
    // allowIncoming is false, the reason is not blank. On save, an outgoing "3" becomes -3 with
    // the chosen orderId, and an incoming "3" stays 3 with orderId 0L.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                Text(part.description, fontWeight = FontWeight.Bold)
                Text("Stock: ${part.quantity} | Minimo: ${part.minimumQuantity}")

                // The direction choice and the order search are both gated on allowIncoming.
                if (allowIncoming) {
                    FilterChip(
                        selected = outgoing,
                        onClick = { outgoing = true },
                        label = { Text("Salida") },
                        modifier = Modifier.padding(top = 6.dp)
                    )
                    FilterChip(
                        selected = !outgoing,
                        onClick = { outgoing = false },
                        label = { Text("Entrada") },
                        modifier = Modifier.padding(top = 6.dp)
                    )

                    if (outgoing) {
                        OutlinedTextField(
                            value = orderQuery,
                            onValueChange = { orderQuery = it.take(120) },
                            label = { Text("Vincular a orden") },
                            leadingIcon = { Icon(Icons.Default.Assignment, null) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )

                        // A blank query keeps every order. Otherwise an order matches on its
                        // title, description or plate, ignoring case, or on its id with a leading
                        // '#' removed, so "#42" matches ids 42 and 142. Only the first 8 matches
                        // become chips.
                        val filteredOrders = orders.filter { order ->
                            orderQuery.isBlank() ||
                                order.title.contains(orderQuery, ignoreCase = true) ||
                                order.description.contains(orderQuery, ignoreCase = true) ||
                                order.vehiclePlate.contains(orderQuery, ignoreCase = true) ||
                                order.id.toString().contains(orderQuery.removePrefix("#"))
                        }.take(8)

                        // Tapping a chip stores that order's id. The selection survives even after
                        // a later query hides the chip.
                        filteredOrders.forEach { order ->
                            FilterChip(
                                selected = orderId == order.id,
                                onClick = { orderId = order.id },
                                label = { Text(orderLabel(order), maxLines = 2) }
                            )
                        }
                    }
                }

                // The raw text is kept as typed, and only the confirm button's toIntOrNull check
                // decides whether it is usable.
                OutlinedTextField(
                    value = quantity,
                    onValueChange = { quantity = it },
                    label = { Text("Cantidad") },
                    singleLine = true
                )

                // The label asks for a destination only while the movement is outgoing.
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    label = { Text(if (outgoing) "Destino o motivo" else "Motivo") },
                    minLines = 2
                )
            }
        },
        confirmButton = {
            val amount = quantity.toIntOrNull()
            TextButton(
                enabled = amount != null &&
                    amount > 0 &&
                    (allowIncoming || reason.isNotBlank()),
                onClick = {
                    onSave(if (outgoing) -amount!! else amount!!, if (outgoing) orderId else 0L, reason)
                }
            ) { Text(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
        }
    )
}

/**
 * An id of 0L is shown as "Sin orden". Any other id gives, for example, "#7 · plate · title".
 */
private fun orderLabel(order: WorkshopOrder): String = if (order.id == 0L) {
    "Sin orden"
} else {
    "#${order.id} · ${order.vehiclePlate} · ${order.title}"
}
