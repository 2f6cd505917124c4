package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Emits three siblings (the details column, the offline row and the attribution), so the caller's
 * layout decides how they stack.
 */
@Composable
private fun FleetRasterMapCanvas(
    shownPoint: FleetMapPosition,
    currentStreet: String?,
    currentStreetLoading: Boolean,
    addressCurrent: Boolean,
) {
    var retry by remember { mutableIntStateOf(0) }
    val streetPoint by remember { mutableStateOf<FleetMapPosition?>(null) }
    val uriHandler = LocalUriHandler.current
    // The 165 dp cap with vertical scrolling keeps a long address from growing the panel. Padding
    // comes after the scroll, so it scrolls with the text.
    Column(
        modifier = Modifier
            .heightIn(max = 165.dp)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A blank driver label falls back to "Conductor". The plate is always shown.
        Text(
            text = "${shownPoint.driverLabel.ifBlank { "Conductor" }} · ${shownPoint.vehiclePlate}",
            color = brandNavy,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "DIRECCIÓN APROXIMADA",
            color = brandBlueDark,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
        // Without a resolved street, tell apart a stale lookup from no address at all
        Text(
            text = if (currentStreetLoading) {
                "Consultando dirección…"
            } else {
                // A loading lookup outranks any known street, and a resolved street outranks both
                // fallback messages.
                currentStreet
                    ?: if (streetPoint != null && !addressCurrent) {
                        "Dirección pendiente de actualizar. Consulta el GPS en la ficha."
                    } else {
                        "Dirección no disponible. Consulta el GPS en la ficha."
                    }
            },
            color = brandNavy,
            fontSize = 12.sp,
        )
        // The heading line is left out entirely when no label is produced.
        fleetHeadingLabel(shownPoint.heading)?.let { heading ->
            Text(
                text = "Rumbo $heading",
                color = textMuted,
                fontSize = 11.sp,
            )
        }
    }
    // Sits outside the capped column, so it stays visible however long the address text gets.
    Row(modifier = Modifier.padding(horizontal = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "Cartografía sin conexión",
            color = textMuted,
            fontSize = 11.sp,
        )
        TextButton(
            onClick = { retry += 1 },
            content = { Text("") },
        )
    }
    Text(
        text = "© OpenStreetMap contributors · Photon",
        modifier = Modifier
            .clickable { uriHandler.openUri("https://www.openstreetmap.org/copyright") }
            .padding(5.dp),
        color = brandNavy,
        fontSize = 10.sp,
    )
}
