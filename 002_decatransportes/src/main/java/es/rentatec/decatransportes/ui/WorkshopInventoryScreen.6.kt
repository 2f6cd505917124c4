package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopPart
import es.rentatec.decatransportes.model.workshopTextWithin

@Composable
private fun WorkshopStockDialog(part: WorkshopPart, orders: List<WorkshopOrder>, orderCount: Int, ordersTruncated: Boolean, ordersLoading: Boolean, ordersError: String?, onSearchOrders: (String) -> Unit, locked: Boolean, saving: Boolean, requiresReload: Boolean, error: String?, onReload: () -> Unit, onDismiss: () -> Unit, onSave: (Int, Long?, String) -> Unit) {
    // State is keyed to part.id, so opening the dialog for another part resets direction,
    // quantity, order, reason and search.
    var outgoing by remember(part.id) { mutableStateOf(false) }
    var quantity by remember(part.id) { mutableStateOf("1") }
    var orderId by remember(part.id) { mutableLongStateOf(0L) }
    var reason by remember(part.id) { mutableStateOf("") }
    var query by remember(part.id) { mutableStateOf("") }
    // Only non-terminal orders are listed. If a new search drops the selected order, the form
    // turns invalid until another order is picked or the selection is cleared.
    val openOrders = orders.filter { !it.status.terminal }
    // Null when the field is empty or the digits overflow Int. Valid amounts are 1..1_000_000. An
    // outgoing amount may not exceed stock. An entry must keep stock at or below 1_000_000, summed
    // as Long: with stock 999_990, at most 10.
    val amount = quantity.toIntOrNull()
    // An outgoing movement may only be linked to an order that is still open.
    val valid = part.active && amount != null && amount in 1..1_000_000 && (!outgoing || amount <= part.stockQuantity) && (outgoing || part.stockQuantity.toLong() + amount <= 1_000_000L) && reason.trim().isNotBlank() && workshopTextWithin(reason.trim(), 500) && (!outgoing || orderId == 0L || openOrders.any { it.id == orderId })
    // `amount ?: 0` is never used because confirm needs `valid`. The order id is sent only for
    // outgoing movements, and 0 means no order.
    PremiumFormDialog("Entrada / salida", "${part.sku} · ${part.name} · Stock actual ${part.stockQuantity} unidades", "Taller · Almacén", if (locked && !saving) "Reintentar envío" else "Registrar movimiento", !saving && !requiresReload && !ordersLoading && valid, { onSave(amount ?: 0, orderId.takeIf { it > 0L && outgoing }, reason.trim()) }, onDismiss) {
        if (error != null) {
            Text(error, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            if (requiresReload) TextButton(onClick = onReload, enabled = !saving) { Text("Recargar") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clears the linked order so an entry never carries a leftover selection.
            RadioButton(selected = !outgoing, onClick = { outgoing = false; orderId = 0L }, enabled = !locked && !saving); Text("Entrada")
            RadioButton(selected = outgoing, onClick = { outgoing = true }, enabled = !locked && !saving); Text("Salida")
        }
        // Keeping only digits drops signs and separators.
        OutlinedTextField(value = quantity, onValueChange = { quantity = it.filter(Char::isDigit) }, label = { Text("Cantidad") }, enabled = !locked && !saving, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
        if (outgoing) {
            // Every keystroke fires a new search.
            OutlinedTextField(value = query, onValueChange = { query = it; onSearchOrders(it) }, label = { Text("Buscar trabajo abierto") }, enabled = !locked && !requiresReload, singleLine = true, modifier = Modifier.fillMaxWidth())
            when {
                ordersLoading -> Text("Buscando trabajos abiertos…", style = MaterialTheme.typography.bodySmall)
                ordersError != null -> Text(ordersError, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                ordersTruncated -> Text("Mostrando ${orders.size} de $orderCount trabajos; afina la búsqueda.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            openOrders.forEach { order ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the selected order again unlinks it.
                    RadioButton(selected = orderId == order.id, onClick = { orderId = if (orderId == order.id) 0L else order.id }, enabled = !locked && !saving && !ordersLoading)
                    Text("Trabajo #${order.id}")
                }
            }
        }
        OutlinedTextField(value = reason, onValueChange = { reason = it }, label = { Text("Motivo operativo") }, enabled = !locked && !saving, singleLine = false, modifier = Modifier.fillMaxWidth())
    }
}
