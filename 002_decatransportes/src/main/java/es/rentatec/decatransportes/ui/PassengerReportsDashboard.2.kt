/*
 * Turns one PassengerReportGroup into a card whose header always shows the aggregate figures from
 * group.totals. The record-by-record detail below it depends on both the compact flag and the
 * selected PassengerReportView. The caller owns the tap behaviour through onOpen, and the card
 * keeps no state of its own, so it redraws purely from its arguments.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.PassengerReportGroup
import es.rentatec.decatransportes.util.PassengerReportView

// Draws a single report group as a tappable card with its label, totals and,
// unless compact, a flow of the group's detail entries.
@Composable
private fun ReportGroupRow(
    group: PassengerReportGroup,
    view: PassengerReportView,
    onOpen: () -> Unit,
    compact: Boolean = false
) {
    // Read once so the subtitle and the amount on the right both draw from the same totals object.
    val totals = group.totals
    // Clip comes before clickable so the tap ripple stays inside the rounded corners, and padding
    // comes after so the padded area is tappable too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .clickable(onClick = onOpen)
            .padding(horizontal = 4.dp, vertical = 12.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the label column take all leftover width, which keeps the amount
            // pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(group.label, color = brandNavy, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    "${totals.count} servicios · ${totals.passengers} viajeros · ${reportKm(totals.estimatedKm)} previstos",
                    modifier = Modifier.padding(top = 4.dp),
                    color = textMuted,
                    fontSize = 11.sp
                )
            }
            // The cents total is passed through reportMoney rather than printed raw.
            Text(reportMoney(totals.priceCents), color = brandBlueDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // In compact mode the card stops at the header, so no record rows are composed at all.
        if (!compact) {
            FlowRow(
                modifier = Modifier.padding(top = 11.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                group.records.forEach { item ->
                    val detail = when (view) {
                        // Each view picks which fields make up one line; for example, CLIENT with
                        // 3 passengers and a null vehicleName gives "dateTime · 3 viajeros · Sin
                        // furgoneta".
                        PassengerReportView.RIDER -> item.dateTime
                        PassengerReportView.CLIENT -> listOf(item.dateTime, "${item.passengerCount} viajeros", item.vehicleName ?: "Sin furgoneta").joinToString(" · ")
                        PassengerReportView.VEHICLE -> listOf(item.dateTime, item.requesterName).joinToString(" · ")
                        PassengerReportView.FINANCE -> listOf(item.dateTime, item.requesterName, item.vehicleName ?: "Sin furgoneta").joinToString(" · ")
                    }
                    // The fixed 235dp width lines entries up into columns across wrapped FlowRow
                    // lines, and longer detail text is cut to one line with an ellipsis.
                    Row(
                        modifier = Modifier.width(235.dp),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A size-8 dot for the record's state sits ahead of its detail text.
                        RideStateDot(item.state, 8)
                        Text(
                            detail,
                            color = textMuted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}
