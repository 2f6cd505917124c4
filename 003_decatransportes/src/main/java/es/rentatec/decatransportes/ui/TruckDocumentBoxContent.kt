/*
 * Draws one goods DeCA as a column: a header with id, version and a Vigente or Sustituida tag,
 * then lines for date and route, resources, and shipper and goods, an optional reason, and the
 * action buttons. Actions go back through the callbacks and the qrDoc holder passed in;
 * OpenPdfAction, ShowQrAction and RepeatAction build the click handlers from them.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import es.rentatec.decatransportes.model.TruckDocument

/** One goods DeCA in the list: its route and resources, and PDF, QR, repeat and revision. */
@Composable
internal fun TruckDocumentBoxContent(
    item: TruckDocument,
    onPdf: (TruckDocument) -> Unit,
    onRepeat: (TruckDocument) -> Unit,
    canCreate: Boolean,
    onRevision: (TruckDocument) -> Unit,
    qrDoc: MutableState<TruckDocument?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("DeCA ${item.id} · v${item.version}", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text(
                if (item.isCurrent) "Vigente" else "Sustituida",
                color = if (item.isCurrent) VultorGreen else alertRed,
                style = MaterialTheme.typography.labelLarge
            )
        }
        // trim applies to the date and time part only, so a blank time leaves no stray space
        // before the route.
        Text("${item.serviceDate} ${item.serviceTime}".trim() + " · ${item.origin} → ${item.destination}")
        // Blank plates or a blank driver are dropped before joining, so no doubled separators
        // appear.
        Text(
            listOf(item.tractorPlate, item.trailerPlate, item.driverName).filter { it.isNotBlank() }.joinToString(" · "),
            color = textMuted
        )
        // Here trim covers the whole string and only removes space left at the ends by blank
        // fields.
        Text("${item.contractualShipperName} · ${item.goodsNature} ${item.goodsQuantity}".trim(), color = textMuted)
        if (item.modificationReason.isNotBlank()) Text("Motivo: ${item.modificationReason}", color = textMuted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // PDF and QR both need pdfUrl, so both are disabled when it is blank.
            OutlinedButton(onClick = OpenPdfAction(onPdf, item), enabled = item.pdfUrl.isNotBlank()) { Text("PDF") }
            OutlinedButton(onClick = ShowQrAction(item, qrDoc), enabled = item.pdfUrl.isNotBlank()) { Text("QR") }
            // Repetir needs create permission. Rectificar also needs the entry to be current, so a
            // replaced version cannot be rectified again.
            if (canCreate) {
                TextButton(onClick = RepeatAction(onRepeat, item)) { Text("Repetir") }
                if (item.isCurrent) TextButton(onClick = { onRevision(item) }) { Text("Rectificar") }
            }
        }
    }
}
