package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient

private val DietasInk = Color(0xFF14283F)

private val DietasMuted = Color(0xFF5D6F82)

@Composable
private fun ServiceSummary(service: AllowanceMonthlyService) {
    // Any status other than exactly "completed", including an empty one, is shown as "En marcha".
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // A blank reference falls back to the service id, so the header always names something,
        // e.g. "Servicio #12".
        Text("${service.reference.ifBlank { "Servicio #${service.id}" }} · ${allowanceDate(service.date)}", fontWeight = FontWeight.SemiBold, color = DietasInk)
        Text("${service.origin} → ${service.destination}", color = DietasInk)
        // Time range (skipping blank ends) and status, skipping blank parts
        Text(listOf(listOf(service.start, service.end).filter { !it.isBlank() }.joinToString(" – "), if (service.status == "completed") "Finalizado" else "En marcha").filter { !it.isBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = DietasMuted)
    }
}

private fun advanceOffset(data: AllowanceSnapshot, serviceOffset: MutableIntState) {
    // The offset is replaced with the snapshot's next offset rather than incremented locally.
    setServiceOffset(serviceOffset, data.nextOffset)
}

private fun selectFilter(id: String, selectedFilter: MutableState<String>, entryLimit: MutableIntState) {
    setSelectedFilter(selectedFilter, id)
    // Changing the filter puts the entry limit back to 40, so a limit grown under the previous
    // filter does not carry over.
    setEntryLimit(entryLimit, 40)
}

@Composable
private fun FilterChipLabel(label: String) {
    Text(label)
}

private fun reviewEntry(entry: AllowanceEntry, reviewing: MutableState<AllowanceEntry?>) {
    setReviewing(reviewing, entry)
}

/**
 * Opening from the menu sets the same review state as a direct tap.
 */
private fun reviewEntryFromMenu(entry: AllowanceEntry, reviewing: MutableState<AllowanceEntry?>) {
    setReviewing(reviewing, entry)
}

private fun openHistoryFor(
    entry: AllowanceEntry,
    scope: kotlinx.coroutines.CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    month: MutableState<LocalMonth>,
    historyItems: MutableState<List<AllowanceHistoryItem>>,
    historyFor: MutableState<AllowanceEntry?>
) {
    openHistory(scope, busy, error, api, token, companyId, month, historyItems, historyFor, entry)
}
