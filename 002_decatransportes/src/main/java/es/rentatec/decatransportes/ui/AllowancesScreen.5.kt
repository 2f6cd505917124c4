package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Composable interno que pinta una tarjeta por conductor con sus pendientes y el importe aprobado. */
@Composable
private fun AllowanceDriverRow(
    item: AllowanceDriverItem,
    selected: Boolean,
    enabled: Boolean,
    onSelect: () -> Unit,
) {
    val container = if (selected) DietasBrandSoft else DietasSurface
    // Status matching is exact and case-sensitive.
    val pending = item.entries.count { it.status == "pending" }
    // Only entries with status exactly "approved" are summed, in cents. Pending or other statuses
    // add nothing, and an empty list gives 0. For example, approved 1250 and 800 give 2050.
    val approved = item.entries.filter { it.status == "approved" }.sumOf { it.amountCents }
    // A 48dp minimum keeps the touch target usable. Clicks are ignored while enabled is false.
    Surface(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(enabled = enabled, onClick = onSelect),
        shape = RoundedCornerShape(14.dp),
        color = container,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // A blank name falls back to the id. Only an explicit false adds the inactive
                // suffix. The line stays single and ellipsized so the amount column keeps its
                // room.
                Text((item.name.ifBlank { "Conductor #${item.id}" }) + if (item.active == false) " · Inactivo" else "", color = DietasInk, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                Text(
                    if (item.entries.isEmpty()) {
                        "Sin solicitudes este mes"
                    } else {
                        "$pending ${if (pending == 1) "pendiente" else "pendientes"} · ${item.entries.size} ${if (item.entries.size == 1) "solicitud" else "solicitudes"}"
                    },
                    color = DietasMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(allowanceMoney(approved), color = DietasInk, fontWeight = FontWeight.Bold)
                Text("aprobado", color = DietasMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// ── Colores de texto de la pantalla de dietas ────────────────────
private val DietasInk = Color(0xFF14283F)
private val DietasMuted = Color(0xFF5D6F82)
