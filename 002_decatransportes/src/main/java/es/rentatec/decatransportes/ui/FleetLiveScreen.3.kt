package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Details panel of one fleet vehicle: its badge, driver, plate, position and actions.
@Composable
private fun FleetVehicleDetails(
    detail: FleetPointDetails,
    now: Instant,
    onDismiss: () -> Unit,
    onRefresh: (() -> Unit)?,
    onOpenService: (() -> Unit)?,
) {
    val point = detail.point
    // The timestamp is shown in the device's own time zone as 24-hour HH:mm:ss, so the same point
    // can read differently on devices set to other zones.
    val timeLabel = point.recordedAt
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("HH:mm:ss"))
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Freshness is judged against the passed-in now, not the clock, so the badge only
            // changes when the caller supplies a new instant.
            FleetBusBadge(
                modifier = Modifier.size(42.dp),
                fresh = point.fresh(now),
            )
            Spacer(modifier = Modifier.width(10.dp))
            // The weighted column takes the leftover width, keeping the close button at the row's
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    point.driverLabel.ifBlank { "Conductor" },
                    color = BrandNavy,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(point.vehiclePlate, color = TextMuted, fontSize = 12.sp)
            }
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.height(28.dp),
                contentPadding = PaddingValues(4.dp),
            ) { Text("×", fontSize = 18.sp) }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = SoftBlue,
        ) {
            // Each field prefers the selected detail's route or stop and falls back to the point's
            // own; the direction ends with the stop-derived label.
            FleetStrip(
                lineCode = detail.route?.lineCode ?: detail.stop?.lineCode,
                sentido = detail.route?.description
                    ?: point.route?.description
                    ?: stopSentidoLabel(detail.stop),
                stopName = detail.stop?.name ?: point.stop?.name,
                listAccent = false,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Locale.ROOT keeps the decimal point fixed whatever the device language, so 40.5 and -3.7
        // print as "GPS 40.500000, -3.700000", never with decimal commas.
        Text(
            String.format(Locale.ROOT, "GPS %.6f, %.6f", point.latitude, point.longitude),
            color = TextMuted,
            fontSize = 11.sp,
        )
        // The heading part is only shown when a heading label is available.
        val headingSuffix = fleetHeadingLabel(point.heading)?.let { " · Rumbo $it" } ?: ""
        Text(
            "Posición de las $timeLabel$headingSuffix",
            color = TextMuted,
            fontSize = 11.sp,
        )
        // Actions appear only when the caller supplies a handler.
        if (onRefresh != null) {
            TextButton(onClick = onRefresh) {
                Text("↻ Actualizar posición")
            }
        }
        if (onOpenService != null) {
            Button(onClick = onOpenService, modifier = Modifier.fillMaxWidth()) {
                Text("Abrir servicio")
            }
        }
    }
}
