/*
 * Draws one calendar day of tachograph review as a card: a heading with the Spanish long date and
 * an optional alert button, four tinted chips with per-activity totals, the day's working time,
 * and a collapsible list of recorded intervals. Two pieces of per-card state, whether the list is
 * open and how many intervals it shows, are remembered keyed on the day's date. The list composes
 * at most that many rows and grows by 60 with each tap. Labels, durations, times and colours come
 * from tachoReviewLabel, tachoDuration, tachoReviewTime and tachoActivityColor, and onIssues hands
 * alert navigation back to the caller.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.tachograph.TachoActivity
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The opt-in is needed because both header rows use FlowRow, which wraps chips and the alert
 * button onto new lines on narrow screens.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TachographActivityDay(
    day: TachoReviewDay,
    issueCount: Int,
    onIssues: () -> Unit
) {
    // Una tarjeta por día de calendario. Las métricas legales quedan arriba;
    // la línea temporal completa es el contenido principal.
    val date = day.date.format(DateTimeFormatter.ofPattern("EEEE dd/MM/yyyy", Locale.forLanguageTag("es-ES")))
        .replaceFirstChar { it.uppercase() }
    // Keying remember on day.date resets the list to collapsed when this slot is recomposed with a
    // different day, while recompositions for the same date keep the user's choice.
    var expanded by remember(day.date) { mutableStateOf(false) }
    // Page size for the interval list. For example, with 130 intervals, 60 are shown with "70
    // restantes", one tap gives 120 with "10 restantes", and the next tap raises it to 180 and
    // hides the button.
    var shownSegments by remember(day.date) { mutableIntStateOf(60) }
    // associateWith keeps this fixed order (drive, work, availability, rest), and a missing key
    // becomes 0, so exactly these four chips always appear. Any other activity in day.minutes is
    // not shown here.
    val totals = listOf(
        TachoActivity.DRIVE,
        TachoActivity.WORK,
        TachoActivity.AVAILABILITY,
        TachoActivity.REST
    ).associateWith { day.minutes[it] ?: 0L }
    // Every interval start and end below is formatted in this zone, not the device's zone.
    val zone = day.zone
    Card(colors = cardColors(), elevation = softShadow(), shape = RoundedCornerShape(16.dp)) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            FlowRow(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(date, color = brandNavy, fontWeight = FontWeight.Bold)
                // The button only exists for a positive count, so zero hides it.
                if (issueCount > 0) TextButton(
                    onClick = onIssues,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                ) {
                    // Spanish plural: 1 gives "1 alerta", and 0 or 3 would give "alertas".
                    Text("$issueCount alerta${if (issueCount == 1) "" else "s"}")
                }
            }

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Entries are destructured from the ordered map, so the chips follow the order of
                // the list above.
                totals.forEach { (activity, minutes) ->
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = tachoActivityColor(activity).copy(alpha = 0.09f)
                    ) {
                        Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                            Text(tachoReviewLabel(activity), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            Text(tachoDuration(minutes), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }

            // The working-day total is read from day.dailyWorkMinutes, not added up from the chips
            // above.
            Text("Jornada laboral del día: ${tachoDuration(day.dailyWorkMinutes)}", color = textMuted, fontSize = 11.sp)

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the title fill the remaining width so the toggle button stays at
                // the right edge.
                Text(
                    "Cronología completa (${day.intervals.size} tramos)",
                    color = brandNavy,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(
                    onClick = { expanded = !expanded },
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                ) {
                    // This label uses the plain toString of day.date, not the formatted header
                    // date.
                    Text(if (expanded) "Ocultar tramos del ${day.date}" else "Ver tramos del ${day.date}")
                }
            }

            if (expanded) Column(
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // With no intervals, only this message is shown and no paging button appears.
                if (day.intervals.isEmpty()) {
                    Text("Sin tramos registrados", color = textMuted, fontSize = 12.sp)
                } else {
                    // take returns the whole list when it has fewer than shownSegments items.
                    day.intervals.take(shownSegments).forEach { interval ->
                        Surface(shape = RoundedCornerShape(10.dp), color = tachoActivityColor(interval.activity).copy(alpha = 0.07f)) {
                            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(
                                    tachoReviewTime(interval.start, zone) + " → " + tachoReviewTime(interval.end, zone),
                                    color = textMuted,
                                    fontSize = 12.sp
                                )
                                Text(
                                    tachoReviewLabel(interval.activity) + " · " + tachoDuration(interval.minutes),
                                    color = brandNavy,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                // The line appears if either flag is set, and when both are set
                                // the two texts are joined with " · ".
                                if (interval.crew || interval.manualEntry) Text(
                                    listOfNotNull(
                                        "Conducción en equipo registrada".takeIf { interval.crew },
                                        "Entrada manual registrada".takeIf { interval.manualEntry }
                                    ).joinToString(" · "),
                                    color = textMuted,
                                    fontSize = 11.sp
                                )
                                if (interval.reason.isNotBlank()) Text(
                                    interval.reason,
                                    color = textMuted,
                                    fontSize = 11.sp,
                                    lineHeight = 17.sp
                                )
                                // Each hash is cut to its first 8 characters (shorter ones stay
                                // whole) and joined with joinToString's default ", ".
                                if (interval.sourceHashes.isNotEmpty()) {
                                    Text(
                                        "Originales: " + interval.sourceHashes.joinToString { it.take(8) },
                                        color = textMuted,
                                        fontSize = 10.sp
                                    )
                                }
                            }
                        }
                    }
                    // The remaining count is the number of intervals left out by take above.
                    if (day.intervals.size > shownSegments) {
                        TextButton(onClick = { shownSegments += 60 }) {
                            Text("Ver siguientes tramos (${day.intervals.size - shownSegments} restantes)")
                        }
                    }
                }
            }
        }
    }
}
