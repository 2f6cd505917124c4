package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopPart
import es.rentatec.decatransportes.model.WorkshopSnapshot

@Composable
fun WorkshopInventoryOverview(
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
    onStock: (WorkshopPart) -> Unit,
    onOrder: (WorkshopOrder) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        PageHeader(
            section.label,
            if (section == WorkshopSection.PARTS) "Existencias por unidades, mínimos y movimientos. Los repuestos nuevos empiezan con stock cero; registra las entradas y salidas." else "Trabajos por autocar, estado y coste registrado. El consumo de repuestos se vincula desde una salida de almacén.",
        ) { workshopInventoryHeaderActions(section, onPart, onOrder, writable) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            SearchField(query, onQuery, "Buscar en servidor: código, nombre, trabajo o matrícula…", Modifier.weight(1f))
            // Both buttons are disabled while busy, so no second search or refresh can start while
            // one is running.
            OutlinedButton(onSearch, enabled = !busy) { Text("Buscar") }
            TextButton(onRefresh, enabled = !busy) { Text("Actualizar") }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Typing only updates the query text, and nothing is fetched until Buscar. The typed text
        // is trimmed first, so extra leading or trailing spaces alone do not bring up this hint.
        if (query.trim() != appliedQuery) Text(
            "Pulsa Buscar para consultar este texto en el servidor.",
            color = TextMuted,
            fontSize = 11.sp,
        )
        Text(
            when (section) {
                // Both figures cover only the loaded items, not the server totals. A part counts
                // as "en mínimo" only if it is active and its stock is at or below the minimum, so
                // stock 2 with minimum 2 is included.
                WorkshopSection.PARTS -> "${snapshot.parts.size} de ${snapshot.partCount} repuestos · ${snapshot.parts.count { it.active && it.stockQuantity <= it.minimumStock }} en mínimo"
                else -> "${snapshot.orders.size} de ${snapshot.orderCount} órdenes · ${snapshot.orders.count { !it.status.terminal }} abiertas o en curso"
            },
            modifier = Modifier.padding(vertical = 5.dp),
            color = TextMuted,
            fontSize = 11.sp,
        )
        // The server total is larger than the loaded list, so only part of the matches is shown.
        // For example, partCount 250 with 100 loaded parts shows this warning.
        val sectionTruncated = if (section == WorkshopSection.PARTS) snapshot.partCount > snapshot.parts.size else snapshot.orderCount > snapshot.orders.size
        if (sectionTruncated)
            Text(
                "Hay más resultados en el servidor. Refina la búsqueda para encontrarlos.",
                color = Color(0xFF916600),
                fontSize = 12.sp,
            )
        // weight(1f) gives the list the leftover height, so it scrolls below the header rows.
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            workshopInventoryListContent(section, snapshot, onPart, writable, onStock, onOrder)
        }
    }
}
