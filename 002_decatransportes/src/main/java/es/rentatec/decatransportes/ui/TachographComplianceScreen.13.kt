package es.rentatec.decatransportes.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.tachograph.TachoActivity
import java.time.Duration
import java.time.ZoneId

// Segments of the day are listed in pages of this size.
private const val DefaultShownSegments = 24

// One day of the tachograph review: activity bar, totals and the expandable list of segments.
@Composable
fun TachographActivityDay(day: TachoReviewDay, zone: ZoneId, issueCount: Int, onIssues: () -> Unit) {
    // Keyed by date, so expansion and paging reset when another day is shown but survive
    // recreation.
    var expanded by rememberSaveable(day.date) { mutableStateOf(false) }
    var shownSegments by rememberSaveable(day.date) { mutableIntStateOf(DefaultShownSegments) }
    // Every activity gets a key, recomputed only when the day changes.
    val totals = remember(day) {
        TachoActivity.entries.associateWith { activity -> day.totalMinutes(activity) }
    }
    // The canvas has no text, so this description supplies its accessibility label.
    val description = remember(day, totals, zone) { describeDay(day, totals, zone) }
    TachographReviewCard {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            issueChips(day, issueCount, onIssues)
        }
        // The bar spans the calendar day in this zone, so a day on which the clocks change lasts
        // 23 or 25 hours, not a fixed 86400 seconds.
        val from = day.date.atStartOfDay(zone).toInstant()
        val duration = Duration.between(
            from,
            day.date.plusDays(1).atStartOfDay(zone).toInstant()
        ).seconds.toFloat()
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(26.dp)
                .semantics { describeSemantics(description) }
        ) { drawActivityBar(day, from, duration) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(text = "00:00", color = textMuted, fontSize = 10.sp)
            // On a 23-hour day this shows 82800 s / 60 = 1380 minutes of calendar time.
            Text(
                text = tachoDuration((duration / 60).toLong()) + " de calendario",
                color = textMuted,
                fontSize = 10.sp
            )
            Text(text = "24:00", color = textMuted, fontSize = 10.sp)
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            totalsChips(totals)
        }
        // A missing entry counts as zero, so the warning appears only when unknown minutes exist.
        if ((totals[TachoActivity.UNKNOWN] ?: 0L) > 0L) {
            Text(
                text = "Este día tiene periodos sin dato; no se cuentan como descanso.",
                color = Color(0xFF985600),
                fontSize = 12.sp
            )
        }
        TextButton(onClick = { expanded = !expanded }) {
            expandLabel(day, expanded)
        }
        if (expanded) {
            day.intervals.take(shownSegments).forEach { interval ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = tachoActivityColor(interval.activity).copy(alpha = 0.06f),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    intervalLabel(interval, zone)
                }
            }
        }
        // Shown only while segments remain hidden; each tap reveals 24 more (24, 48, 72…), and
        // take() tolerates overshooting the list.
        if (expanded && shownSegments < day.intervals.size) {
            TextButton(onClick = { shownSegments += DefaultShownSegments }) {
                Text(text = "Mostrar más segmentos", color = cobaltText)
            }
        }
    }
}
