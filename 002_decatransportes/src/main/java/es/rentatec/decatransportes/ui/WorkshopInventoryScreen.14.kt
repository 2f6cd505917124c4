/*
 * Builds the stock-movement dialog for one workshop part. Direction, quantity, reason, linked
 * order and search text are local Compose state, and validation is recomputed on each
 * recomposition. On confirm, onSave receives a signed quantity, the trimmed reason and an optional
 * order id. Searching for orders is left to the caller through onSearchOrders, and the caller
 * passes back the results, the total count, truncation, loading and error state as parameters.
 * WorkshopInventoryDialog names which inventory dialog is open, and WorkshopFormMessage shows a
 * save error with an optional reload button.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopPart

/**
 * None carries no data, while Edit, Delete and Movement each carry the part the dialog acts on.
 */
sealed class WorkshopInventoryDialog {
    data object None : WorkshopInventoryDialog()

    data object Create : WorkshopInventoryDialog()

    data class Edit(val part: WorkshopPart) : WorkshopInventoryDialog()

    data class Delete(val part: WorkshopPart) : WorkshopInventoryDialog()

    data class Movement(val part: WorkshopPart) : WorkshopInventoryDialog()
}

@Composable
private fun WorkshopFormMessage(
    error: String?,
    requiresReload: Boolean,
    onReload: () -> Unit,
    saving: Boolean,
) {
    // Nothing is drawn without an error, so the reload button can only appear beside an error
    // message, and it stays disabled while a save is running.
    if (error == null) return
    Text(error, color = Color(0xFFFF8A80), fontSize = 12.sp)
    if (requiresReload) {
        TextButton(onClick = onReload, enabled = !saving) { Text("Recargar inventario") }
    }
}

/**
 * Spaces are stripped and a comma becomes the decimal point, so " 1 234,50" parses to 1234.5.
 * "1.234,50" becomes "1.234.50" and yields null, as does any value under 0.01 or over 999999.
 */
private fun parseWorkshopPartPrice(raw: String): Double? = raw.trim()
    .replace(" ", "")
    .replace(",", ".")
    .toDoubleOrNull()
    ?.takeIf { it >= 0.01 && it <= 999_999.0 }

/**
 * The digits-only check rejects signs and decimal points, so "-5" gives null, and an empty string
 * passes the check but fails toIntOrNull. "0" and "10000" fall outside 1..9999 and also give null.
 */
private fun parseWorkshopQuantity(raw: String): Int? = raw.trim()
    .takeIf { it.all(Char::isDigit) }
    ?.toIntOrNull()
    ?.takeIf { it in 1..9_999 }

@Composable
private fun WorkshopStockDialog(
    part: WorkshopPart,
    orders: List<WorkshopOrder>,
    orderCount: Int,
    ordersTruncated: Boolean,
    ordersLoading: Boolean,
    ordersError: String?,
    onSearchOrders: (String) -> Unit,
    locked: Boolean,
    saving: Boolean,
    requiresReload: Boolean,
    error: String?,
    onReload: () -> Unit,
    onDismiss: () -> Unit,
    onSave: (Int, String, Long?) -> Unit,
) {
    var outgoing by remember { mutableStateOf(true) }
    var quantity by remember { mutableStateOf("") }
    // Zero means no linked order; only ids above zero are sent on save, and only for outgoing movements.
    var orderId by remember { mutableLongStateOf(0L) }
    var reason by remember { mutableStateOf("") }
    var orderQuery by remember { mutableStateOf("") }
    val quantityValue = parseWorkshopQuantity(quantity)
    val reasonTrimmed = reason.trim()
    // The stock limit applies only to outgoing movements, so with stockQty 5 an outgoing 6 is
    // invalid while an incoming 6 is accepted. The reason must hold 1 to 280 characters after
    // trimming.
    val valid = !saving &&
        !requiresReload &&
        reasonTrimmed.isNotEmpty() &&
        reasonTrimmed.length <= 280 &&
        quantityValue != null &&
        (!outgoing || quantityValue <= part.stockQty)
    // Only orders that can still consume parts are offered for linking
    val openOrders = orders.filter { it.isOpen }
    // Dismissal is ignored while saving. On confirm an outgoing 3 is sent as -3, and the order id
    // is sent only for outgoing movements with an id above zero, otherwise null.
    PremiumFormDialog(
        title = "Movimiento · ${part.reference}",
        confirmLabel = "Aplicar",
        confirmEnabled = valid,
        saving = saving,
        onDismiss = { if (!saving) onDismiss() },
        onConfirm = {
            val movementQty = quantityValue ?: return@PremiumFormDialog
            onSave(if (outgoing) -movementQty else movementQty, reasonTrimmed, orderId.takeIf { outgoing && it > 0L })
        },
    ) {
        WorkshopFormMessage(error, requiresReload, onReload, saving)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Switching to incoming keeps orderId in state, but the confirm step drops it for
            // incoming movements.
            FilterChip(
                selected = !outgoing,
                onClick = { if (!locked) outgoing = false },
                enabled = !locked,
                label = { Text("Entrada") },
            )
            FilterChip(
                selected = outgoing,
                onClick = { if (!locked) outgoing = true },
                enabled = !locked,
                label = { Text("Salida") },
            )
        }
        PremiumTextField(
            value = quantity,
            onValueChange = { quantity = it },
            label = "Cantidad (unidades enteras)",
            enabled = !locked,
        )
        Spacer(Modifier.height(8.dp))
        // The order search and picker exist only for unlocked outgoing movements.
        if (outgoing && !locked) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SearchField(
                    query = orderQuery,
                    onQueryChange = { orderQuery = it },
                    placeholder = "Trabajo o matrícula de la orden…",
                    modifier = Modifier.weight(1f),
                )
                // The query is passed untrimmed, and repeated searches are blocked while results
                // are loading.
                OutlinedButton(
                    enabled = !ordersLoading,
                    onClick = { onSearchOrders(orderQuery) }
                ) { Text("Buscar") }
            }
            if (ordersLoading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            ordersError?.let { Text(it, color = Color(0xFFB42318), fontSize = 12.sp) }
            // A "Sin orden" placeholder heads the options. When orderId matches no open order, a
            // new placeholder is selected, so the picker reads "Sin orden" even though orderId
            // still holds the old id.
            val orderOptions =
                listOf(WorkshopOrder(orderNumber = "Sin orden")) + openOrders
            val selectedOrder = openOrders
                .firstOrNull { it.id == orderId } ?: WorkshopOrder(orderNumber = "Sin orden")
            SimplePicker(
                "Vincular consumo (opcional)",
                orderOptions,
                selectedOrder,
                { it.orderNumber.ifBlank { "Sin orden" } },
                { orderId = it.id },
                Modifier.fillMaxWidth()
            )
            // Triggers when a later search no longer returns the chosen order. The stale id is
            // still kept and would still be sent on save.
            if (orderId > 0 && openOrders.none { it.id == orderId }) {
                Text(
                    "La orden seleccionada no está en estos resultados. Búscala de nuevo o elige Sin orden.",
                    color = Color(0xFFB42318),
                    fontSize = 11.sp,
                )
            }
            // orders.size counts every fetched order, including closed ones that the picker leaves
            // out.
            Text(
                "${orders.size} de $orderCount órdenes consultadas · Solo abiertas o en curso para consumir repuestos.",
                color = textMuted,
                fontSize = 11.sp,
            )
            if (ordersTruncated) {
                Text(
                    "Hay más resultados. Busca por trabajo o matrícula para encontrar la orden.",
                    color = Color(0xFF916600),
                    fontSize = 11.sp,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        PremiumTextField(
            value = reason,
            onValueChange = { reason = it },
            label = "Motivo *",
            singleLine = false,
            lines = 2,
            enabled = !locked,
        )
        // Shown on first open, because quantity and reason start empty, and also whenever saving
        // or requiresReload makes the form invalid.
        if (!valid) {
            Text(
                "Indica un motivo y una cantidad válida. Una salida no puede superar las existencias.",
                color = Color(0xFFB42318),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * A blank number falls back to "Orden" plus the id, for example "Orden 42". A non-blank plate is
 * appended after " · ", because the if expression binds as the right operand of the plus.
 */
private fun WorkshopOrder.label(): String = orderNumber.ifBlank { "Orden $id" } +
    if (plateSnapshot.isBlank()) "" else " · $plateSnapshot"
