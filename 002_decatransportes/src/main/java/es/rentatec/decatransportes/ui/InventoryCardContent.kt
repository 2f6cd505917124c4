/*
 * Renders the body of one inventory card for a workshop part inside a column: a title, a stock
 * line tinted red when an active part is at or below its minimum, a status and location line, and
 * two action buttons. The buttons pass the part to callbacks supplied by the caller; both need
 * write access, and moving stock also needs the part to be active.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.WorkshopPart

@Composable
private fun ColumnScope.InventoryCardContent(part: WorkshopPart, onPart: (WorkshopPart) -> Unit, writable: Boolean, onStock: (WorkshopPart) -> Unit) {
    Text(
        text = "${part.sku} · ${part.name}",
        color = BrandNavy,
        fontWeight = FontWeight.Bold,
    )
    Text(
        text = "${part.stockQuantity} unidades · Mínimo ${part.minimumStock} · ${part.unitCost} €/unidad",
        // Active parts at or below their minimum stock are highlighted in red
        color = if (part.active && part.stockQuantity <= part.minimumStock) Color(0xFFB42318) else TextMuted,
        fontSize = 12.sp,
    )
    Text(
        text = "${if (part.active) "Activo" else "Inactivo"}${part.location.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()}",
        color = TextMuted,
        fontSize = 11.sp,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(
            onClick = { onPart(part) },
            enabled = writable,
            modifier = Modifier.height(34.dp).semantics { contentDescription = "Editar repuesto ${part.sku}" },
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
        ) { Text("Editar") }
        OutlinedButton(
            onClick = { onStock(part) },
            enabled = writable && part.active,
            modifier = Modifier.height(34.dp).semantics { contentDescription = "Mover stock ${part.sku}" },
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
        ) { Text("Stock") }
    }
}
