/*
 * Draws the expanded view of one recorded tachograph day inside a column. It shows a header with
 * date and distance, a scrollable row of minute totals per activity and a toggle that lists each
 * activity segment. The toggle state is keyed on the archive item's hash and the day's date.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.tachograph.TachoActivity
import es.rentatec.decatransportes.tachograph.TachoArchiveItem
import es.rentatec.decatransportes.tachograph.TachoDay
import es.rentatec.decatransportes.tachograph.TachographData

@Composable
internal fun ColumnScope.TachoDayExpanded(day: TachoDay, item: TachoArchiveItem) {
    // When distanceKm is null, the header shows a fallback text instead of a kilometre figure.
    Text("${day.date} · ${day.distanceKm?.let { "$it km registrados" } ?: "Distancia no disponible"}", color = brandNavy, fontWeight = FontWeight.Bold)
    // Five metrics can be wider than the screen, so the row scrolls horizontally.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
        TachoMetric("Conducción", day.minutes(TachoActivity.DRIVE))
        TachoMetric("Trabajo", day.minutes(TachoActivity.WORK))
        TachoMetric("Disponibilidad", day.minutes(TachoActivity.AVAILABLE))
        TachoMetric("Descanso registrado", day.minutes(TachoActivity.REST))
        TachoMetric("Sin clasificar", day.minutes(TachoActivity.UNKNOWN))
    }
    // Keying remember on hash and date resets the toggle to collapsed when a different file or day
    // is shown here.
    var expanded by remember(item.hash, day.date) { mutableStateOf(false) }
    TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "Menos detalle" else "Ver más detalle") }
    if (expanded) {
        day.segments.forEach { segment ->
            val start = TachographData.hhmm(segment.minute)
            // A segment without endMinute has no proven end, so a note replaces the end time.
            val end = segment.endMinute?.let(TachographData::hhmm) ?: "fin no acreditado"
            Text(
                "$start → $end · ${tachoReviewLabel(segment.activity)}" + when {
                    segment.manualEntry -> " · entrada manual registrada"
                    !segment.cardInserted -> " · tarjeta fuera"
                    else -> ""
                },
                color = textMuted,
                fontSize = 12.sp,
            )
        }
    }
}
