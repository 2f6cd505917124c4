package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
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
import es.rentatec.decatransportes.api.DecaApiClient
import kotlinx.coroutines.CoroutineScope

// A correctable entry carries a 64-character lowercase hex revision.
private val allowanceRevision = Regex("^[0-9a-f]{64}\$")
private val DietasInk = Color(0xFF14283F)
private val DietasMuted = Color(0xFF5D6F82)

@Composable
private fun allowanceEntryCard(
    entry: AllowanceEntry,
    data: AllowanceSnapshot,
    selectedDriverId: MutableState<Long?>,
    scope: CoroutineScope,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    reviewing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    month: MutableState<String>,
    historyItems: MutableState<List<AllowanceEntry>>,
    historyFor: MutableState<Long?>
) {
    Column(
        modifier = Modifier.padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(entry.concept, color = DietasInk, fontWeight = FontWeight.Bold)
                // The driver name is prefixed only when no driver is selected, since a filtered
                // list belongs to one driver.
                Text(
                    if (selectedDriverId.value == null) "${entry.driver} · ${allowanceDate(entry.date)}"
                    else allowanceDate(entry.date),
                    color = DietasMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            AllowanceStatusPill(entry.status)
        }
        Text(
            text = "${allowanceQuantityLabel(entry.quantity, entry.unit, entry.concept)} · ${allowanceMoney(entry.total)}",
            color = DietasInk,
            fontWeight = FontWeight.SemiBold
        )
        // A blank reference falls back to the service id, for example "#42".
        Text(
            text = "Servicio: ${entry.serviceReference.ifBlank { "#${entry.serviceId}" }} · ${allowanceDate(entry.serviceDate)}",
            color = DietasMuted,
            style = MaterialTheme.typography.bodySmall
        )
        // This shows when at least one end is known. A missing end leaves its side of the arrow
        // empty.
        if (entry.serviceOrigin.isNotBlank() || entry.serviceDestination.isNotBlank()) {
            Text(
                "${entry.serviceOrigin} → ${entry.serviceDestination}",
                color = DietasInk,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The literal text "null" is treated like a blank note, so it never reaches the screen.
        // The reason below is filtered the same way.
        if (entry.note.isNotBlank() && entry.note != "null") {
            Text("Observación: ${entry.note}", color = DietasInk, style = MaterialTheme.typography.bodySmall)
        }
        if (entry.reason.isNotBlank() && entry.reason != "null") {
            Text("Motivo: ${entry.reason}", color = DietasInk, style = MaterialTheme.typography.bodySmall)
        }
        // This is skipped when it matches the reason, so the same text is not shown twice.
        if (
            data.correctionsVersion >= 1 &&
            entry.correctionReason.isNotBlank() &&
            entry.correctionReason != "null" &&
            entry.correctionReason != entry.reason
        ) {
            Text(
                "Última rectificación: ${entry.correctionReason}",
                color = DietasMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Corrections need both server support (correctionsVersion 1 or higher) and a revision of
        // exactly 64 lowercase hex characters. An entry with a blank or malformed revision gets no
        // correction action.
        val canCorrect = data.correctionsVersion >= 1 && allowanceRevision.matches(entry.revision)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (entry.status == "pending") {
                // A pending entry with no corrections can always be reviewed. Once it has
                // corrections, review also requires canCorrect. Every button here is disabled
                // while busy is true.
                Button(
                    onClick = { reviewEntry(entry, reviewing) },
                    enabled = !busy.value && (entry.correctionCount == 0 || canCorrect)
                ) { reviewLabel() }
            } else if (canCorrect && entry.status in listOf("approved", "rejected")) {
                // Reopening is offered only for decided entries (approved or rejected) that pass
                // canCorrect.
                OutlinedButton(
                    onClick = { reopenEntry(entry, reviewing) },
                    enabled = !busy.value
                ) { correctionLabel() }
            }
            // Only entries with at least one correction offer this action, and only when the
            // server supports corrections.
            if (data.correctionsVersion >= 1 && entry.correctionCount > 0) {
                TextButton(
                    onClick = {
                        requestCorrection(
                            entry,
                            scope,
                            busy,
                            error,
                            api,
                            token,
                            companyId,
                            month,
                            historyItems,
                            historyFor
                        )
                    },
                    enabled = !busy.value
                ) { pendingLabel() }
            }
        }
    }
}
