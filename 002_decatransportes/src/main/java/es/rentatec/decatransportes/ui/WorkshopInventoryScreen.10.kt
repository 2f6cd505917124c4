/*
 * Draws the workshop inventory panel in one of two views: parts with their stock and recent
 * movements, or purchase orders. Everything shown comes from the WorkshopSnapshot argument. The
 * composable keeps no state of its own and reports each user action through a callback, so the
 * caller does any saving and sends back a new snapshot. The writable flag controls editing: it
 * disables the add button, both stock buttons and the order cards, but part cards stay clickable.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.WorkshopMovement
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopPart
import es.rentatec.decatransportes.model.WorkshopSnapshot

/**
 * Every section other than PARTS gets the orders view, so each branch below is a two-way split
 * between PARTS and everything else.
 */
@Composable
private fun WorkshopInventoryOverview(
    snapshot: WorkshopSnapshot,
    section: WorkshopSection,
    query: String,
    onQuery: (String) -> Unit,
    appliedQuery: String,
    busy: Boolean,
    writable: Boolean,
    onSearch: () -> Unit,
    onRefresh: () -> Unit,
    onPart: (WorkshopPart) -> Unit,
    onStock: (WorkshopMovement) -> Unit,
    onOrder: (WorkshopOrder) -> Unit
) {
    WorkshopList(
        title = if (section == WorkshopSection.PARTS) "Stock de piezas" else "Compras y pedidos",
        action = {
            Button(
                onClick = {
                    if (section == WorkshopSection.PARTS) {
                        // A default-built WorkshopPart means "create a new part". The same onPart
                        // callback gets the existing part when a card is tapped, so the caller
                        // must tell the two cases apart from the object's contents.
                        onPart(WorkshopPart())
                    } else {
                        // Works the same way for orders: an empty WorkshopOrder asks to create
                        // one, and a tapped card passes the existing order.
                        onOrder(WorkshopOrder())
                    }
                },
                modifier = Modifier.height(36.dp),
                enabled = writable,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
            ) {
                // The icon has no content description because the text label next to it already
                // names the action.
                Icon(
                    Icons.Default.Add,
                    null,
                    Modifier.size(18.dp)
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    if (section == WorkshopSection.PARTS) "Pieza" else "Pedido",
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    ) {
        // Both sections add their items to this one LazyColumn. Compose requires every key emitted
        // here to be unique, or it throws at layout time.
        LazyColumn {
            if (section == WorkshopSection.PARTS) {
                // The placeholder is a separate item. With an empty list, items(...) adds nothing,
                // so only this message shows. The movement history below can still appear under
                // it.
                if (snapshot.parts.isEmpty()) {
                    item { EmptyState("Sin piezas", "Crea piezas para llevar el control de existencias.", Icons.Default.Build) }
                }
                // Items are keyed by part id, so duplicate ids in snapshot.parts would break the
                // list. These cards take no enabled flag, so a part can be opened even in
                // read-only mode.
                items(snapshot.parts, key = { it.id }) { part ->
                    Card(
                        onClick = { onPart(part) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                    ) {
                        InventoryCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    part.name,
                                    style = MaterialTheme.typography.titleMedium,
                                    modifier = Modifier.weight(1f)
                                )
                                // The same needsAttention flag also turns the stock line red
                                // further down, so the badge and the colour always agree.
                                if (part.needsAttention) {
                                    InventoryBadge("Bajo mínimo", MaterialTheme.colorScheme.error)
                                }
                            }
                            // Blank fields are dropped before joining, so no stray spacing
                            // appears. For example, sku "A12" with an empty location shows just
                            // "A12", and both blank gives an empty line.
                            Text(
                                listOf(part.sku, part.location)
                                    .filter { it.isNotBlank() }
                                    .joinToString("   "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "Stock: ${part.quantityOnHand}",
                                    color = if (part.needsAttention) {
                                        MaterialTheme.colorScheme.error
                                    } else {
                                        MaterialTheme.colorScheme.onSurface
                                    },
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.weight(1f)
                                )
                                // Each tap sends one single-unit IN movement. The screen does not
                                // change quantityOnHand itself; the count only updates when the
                                // caller supplies a new snapshot. The current part name is copied
                                // into partNameSnapshot because the history list below shows that
                                // text.
                                IconButton(
                                    onClick = { onStock(WorkshopMovement(partId = part.id, partNameSnapshot = part.name, quantity = 1, direction = "IN", reason = "Entrada manual")) },
                                    enabled = writable,
                                    modifier = Modifier.size(40.dp)
                                ) {
                                    Icon(
                                        Icons.Default.Add,
                                        "Añadir stock",
                                        tint = MaterialTheme.colorScheme.primary
                                    )
                                }
                                // The enabled check reads the snapshot value. With 1 unit on hand,
                                // the button stays enabled until a new snapshot reports 0.
                                IconButton(
                                    onClick = { onStock(WorkshopMovement(partId = part.id, partNameSnapshot = part.name, quantity = 1, direction = "OUT", reason = "Salida manual")) },
                                    enabled = writable && part.quantityOnHand > 0,
                                    modifier = Modifier.size(40.dp)
                                ) {
                                    Icon(
                                        Icons.Default.Remove,
                                        "Retirar stock",
                                        tint = MaterialTheme.colorScheme.primary
                                    )
                                }
                            }
                        }
                    }
                }
                // The movement history only appears in the PARTS view, after all part cards. Its
                // header is left out when there are no movements.
                if (snapshot.movements.isNotEmpty()) {
                    item {
                        Text(
                            "Últimos movimientos",
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The key is the pair ("movement", id), so a movement whose id equals a part
                    // id does not clash with that part's key in the same LazyColumn.
                    items(snapshot.movements, key = { "movement" to it.id }) { movement ->
                        Surface(
                            color = MaterialTheme.colorScheme.surfaceContainerLow,
                            shape = RoundedCornerShape(8.dp),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                        ) {
                            // The direction is shown as stored. A tap on the add button for a part
                            // named Filtro would appear as "IN: Filtro, 1 uds. Entrada manual".
                            Text(
                                "${movement.direction}: ${movement.partNameSnapshot}, ${movement.quantity} uds. ${movement.reason}",
                                modifier = Modifier.fillMaxWidth().padding(10.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }
            } else {
                // Uses the same pattern as the parts view: the placeholder item comes first, and
                // the order items add nothing when the list is empty.
                if (snapshot.orders.isEmpty()) {
                    item { EmptyState("Sin pedidos", "Crea pedidos desde Kanban o con el botón principal.", Icons.Default.ShoppingCart) }
                }
                // Unlike part cards, order cards take enabled = writable. In read-only mode an
                // order cannot be opened at all.
                items(snapshot.orders, key = { it.id }) { order ->
                    Card(
                        onClick = { onOrder(order) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = writable,
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                    ) {
                        InventoryCard {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    order.workOrderTitleSnapshot,
                                    style = MaterialTheme.typography.titleMedium,
                                    modifier = Modifier.weight(1f)
                                )
                                // The badge text and colour both come from purchaseStatus through
                                // the two helpers, so an order's status always shows as one label
                                // and colour pair.
                                InventoryBadge(
                                    workshopPurchaseLabel(order.purchaseStatus),
                                    workshopPurchaseColor(order.purchaseStatus)
                                )
                            }
                            Text(
                                "Pieza: ${order.partNameSnapshot}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // Same blank-filtering join as the part line. An order with no
                            // supplier shows only its expected date, and with neither it shows an
                            // empty line.
                            Text(
                                listOf(order.supplier, order.expectedDate)
                                    .filter { it.isNotBlank() }
                                    .joinToString("   "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }
            }
        }
    }
}
