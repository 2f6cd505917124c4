/*
 * Compose building blocks for a read-only passenger report screen: an incident card, a service
 * detail dialog, a reading guide card, and a label/value pair used inside them.
 * ReportServiceDetail fills ReportDetailDialog with ReportDetailPair rows, and the dialog sizes
 * itself from currentDialogViewport() so it fits the screen. The dialog never hides itself: both
 * dismiss paths only call onDismiss, so the caller owns the state that decides whether it is
 * shown.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.util.PassengerReportLine

@Composable
internal fun ReportIncidentRow(i: PassengerIncident) {
    SectionCard(modifier = Modifier.fillMaxWidth()) {
        // The type label gets weight(1f), so it takes the leftover width and the status pill stays
        // at the right edge. A blank description is shown as "-" so the row never renders empty.
        Column(modifier = Modifier.fillMaxWidth().padding(13.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) { Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(i.incidentTypeLabel(), color = brandNavy, fontSize = 13.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f)); Box(modifier = Modifier.statusPill(brandBlue.copy(alpha = .10f), brandBlue).padding(horizontal = 7.dp, vertical = 3.dp)) { Text(i.statusLabel(), color = brandBlue, fontSize = 9.sp, fontWeight = FontWeight.Black) } }; Spacer(Modifier.height(1.dp)); ReportDetailPair("Descripción", i.description.ifBlank { "-" }) } }
}

@Composable
private fun ReportServiceDetail(line: PassengerReportLine, onDismiss: () -> Unit) {
    val s = line.service
    // A blank reference falls back to the numeric id, so a service with id 42 and no reference is
    // titled "Servicio #42".
    val reference = s.reference.ifBlank { "Servicio #${s.id}" }
    // The subtitle joins the formatted date, the status label and a read-only notice, separated by
    // middle dots.
    ReportDetailDialog(
        title = reference,
        subtitle = "${reportDate(s.date)} · ${s.status.label} · Consulta de solo lectura",
        onDismiss = onDismiss
    ) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(LightBlueAlt, RoundedCornerShape(18.dp))
                    .padding(14.dp)
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    // A blank line code becomes "-" but is still joined with the route label,
                    // giving for example "- · <route label>".
                    ReportDetailPair("Línea", "${s.line.ifBlank { "-" }} · ${reportRouteLabel(line.route)}")
                    ReportDetailPair("Agencia", line.agencyName)
                    ReportDetailPair("Horario", s.schedule.ifBlank { "-" })
                    // Both counts are shown side by side, so 12 stops with data for 9 reads "12
                    // disponibles · 9 con dato".
                    ReportDetailPair("Paradas", "${s.stopsCount} disponibles · ${s.observedStopsCount} con dato")
                    // Actual and expected kilometres go through formatNumber with the same
                    // argument, so the two figures are formatted alike.
                    ReportDetailPair("Kilómetros", "${formatNumber(s.actualKm, 1)} real · ${formatNumber(s.expectedKm, 1)} previstos")
                    ReportDetailPair("Bus", s.busCode.ifBlank { "-" })
                    ReportDetailPair("Conductor", s.driverName.ifBlank { "-" })
                    ReportDetailPair("Incidencias", "${s.incidentCount}")
                }
            }
            Text(
                "Esta vista replica la información técnica necesaria para auditar el servicio, pero desde tu perfil sólo está disponible en modo lectura.",
                color = TextMuted,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
    }
}

@Composable
private fun ReportDetailDialog(
    title: String,
    subtitle: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The viewport is read once here and drives both the outer dialog limits and the inner scroll
    // cap below.
    val viewport = currentDialogViewport()
    // Width is viewport width minus 32dp, clamped to 280–760dp: a 400dp screen gives 368dp, a
    // 300dp screen is raised to 280dp and a 1000dp screen is capped at 760dp. Height is viewport
    // height minus 24dp, with a floor of 240dp. Tapping outside the dialog and pressing "Cerrar"
    // both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("Cerrar")
            }
        },
        containerColor = Color.White,
        shape = RoundedCornerShape(20.dp),
        modifier = Modifier
            .widthIn(max = (viewport.width - 32.dp).coerceIn(280.dp, 760.dp))
            .heightIn(max = (viewport.height - 24.dp).coerceAtLeast(240.dp)),
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, color = brandNavy, fontWeight = FontWeight.Black)
                Text(subtitle, color = TextMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        },
        text = {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // The scroll state is remembered, so the scroll position survives recompositions
                // while the dialog stays shown.
                val dialogScroll = rememberScrollState()
                // The body is capped at viewport height minus 150dp, with a floor of 180dp (a
                // 700dp viewport gives 550dp). Longer content then scrolls inside this column
                // while the title and button stay fixed.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = (viewport.height - 150.dp).coerceAtLeast(180.dp))
                        .verticalScroll(dialogScroll),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The caller's content runs with this column as its ColumnScope receiver, so
                    // its children inherit the 10dp spacing.
                    content()
                }
            }
        }
    )
}

@Composable
internal fun ReportReadingGuide() {
    // The card is static text only and takes no parameters or state.
    SectionCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Cómo leer estos datos", color = brandNavy, fontWeight = FontWeight.Black)
            ReportGuideLine("Interiores", "Si el operador no registra puntos GPS, la ruta sale como trayecto aproximado.")
            ReportGuideLine("Duplicados", "Un reporte puede enlazar varios servicios; se reducen aquí y luego se repiten en el detalle correcto.")
            ReportGuideLine("Alertas", "Color y etiqueta se cruzan con incidencias, alcance, paradas y kilómetros disponibles.")
            ReportGuideLine("Edición", "Esta vista muestra información del proveedor; no modifica datos en el servidor.")
        }
    }
}

@Composable
private fun ReportDetailPair(label: String, value: String) {
    // The label sits above the value in muted text, and the value is drawn larger in navy with a
    // 3dp gap.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = TextMuted, fontSize = 11.sp)
        Text(value, color = brandNavy, fontSize = 13.sp, modifier = Modifier.padding(top = 3.dp))
    }
}
