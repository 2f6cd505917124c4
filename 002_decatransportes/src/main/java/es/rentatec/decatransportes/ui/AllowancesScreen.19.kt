/*
 * Shows the company view of driver allowances and a details dialog with the rectification history
 * of one allowance entry. When the session is "COMPANY", one effect loads the driver directory and
 * keeps the affiliated drivers sorted by name. A second effect loads the history of the entry in
 * historyFor. The dialog renders that history and stays open while historyFor is non-null. All
 * state lives in remembered Compose values, so the effects and the dialog talk to each other only
 * through those variables.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.DriverAccess
import java.time.YearMonth
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun AllowancesCompanyScreen(api: ParkingApi, tokenStore: TokenStore, session: String) {
    var month by remember { mutableStateOf(YearMonth.now()) }

    var snapshot by remember { mutableStateOf(AllowanceSnapshot()) }

    var loadedMonth by remember { mutableStateOf<YearMonth?>(null) }

    var loadedDriverId by remember { mutableStateOf<Long?>(null) }

    var loadedOffset by remember { mutableIntStateOf(0) }

    var companyDrivers by remember { mutableStateOf<List<DriverAccess>>(emptyList()) }

    var directoryError by remember { mutableStateOf<String?>(null) }

    var directoryLoading by remember { mutableStateOf(false) }

    var directoryRevision by remember { mutableIntStateOf(0) }

    var showSettings by remember { mutableStateOf(false) }

    var showGuide by remember { mutableStateOf(false) }

    var detailTab by remember { mutableStateOf("inicio") }

    var entryLimit by remember { mutableIntStateOf(30) }

    // Runs again when the session changes or directoryRevision is incremented, so bumping the
    // revision forces a fresh directory load.
    LaunchedEffect(session, directoryRevision) {
        if (session != "COMPANY") return@LaunchedEffect

        directoryLoading = true
        directoryError = null
        // runCatching would also catch coroutine cancellation, so the failure branch rethrows
        // CancellationException rather than showing it as a load error.
        runCatching {
            api.listDirectoryDrivers()
        }.onSuccess { drivers ->
            val affiliated = drivers.filter { it.status == "AFILIADO" && it.driverId != null }
            // Uses profileDisplayName when fullName is blank and lowercases the key, so "ana"
            // sorts before "Bruno" whatever the capitalisation.
            companyDrivers = affiliated.sortedBy { driver ->
                driver.fullName.ifBlank { driver.profileDisplayName }.lowercase()
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            directoryError = error.message ?: "No se pudo cargar la lista de conductores."
        }
        // Reached after either a success or a non-cancellation failure.
        directoryLoading = false
    }

    var historyFor by remember { mutableStateOf<AllowanceEntry?>(null) }

    var historyItems by remember { mutableStateOf<List<AllowanceHistoryItem>>(emptyList()) }

    // Keyed on the entry id rather than the entry object, so the history reloads only when a
    // different entry is selected or the session changes.
    LaunchedEffect(
        historyFor?.id,
        session,
    ) {
        val entry = historyFor
        // Cleared before the early return, so closing the dialog or switching entries never shows
        // the previous entry's history.
        historyItems = emptyList()
        if (entry == null || session != "COMPANY") return@LaunchedEffect
        runCatching {
            api.companyAllowanceEntryHistory(tokenStore.token, entry.driverId, entry.id)
        }.onSuccess { items ->
            historyItems = items
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // The error goes into the shared snapshot through copy, which keeps its entries and
            // questions.
            snapshot = snapshot.copy(error = error.message ?: "No hemos podido cargar la rectificación.")
        }
    }

    // Company sessions see every entry; other sessions see only entries whose date parses and
    // falls in the selected month; entries with unparseable dates are excluded.
    val monthEntries = if (session == "COMPANY") {
        snapshot.entries
    } else {
        snapshot.entries.filter { AllowanceDateRange.parseOrNull(it.date)?.let { date -> YearMonth.from(date) } == month }
    }

    // Matches on driverId and on the entry's id, falling back to externalId when id is null.
    fun questionCount(entry: AllowanceEntry) = snapshot.questions.count {
        it.driverId == entry.driverId && it.entryId == (entry.id ?: entry.externalId)
    }

    historyFor?.let { entry ->
        AlertDialog(
            onDismissRequest = { historyFor = null },
            title = { Text("Detalles") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.heightIn(max = 450.dp).verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        text = "${entry.driver} · ${entry.date} · ${entry.concept}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // This message also shows while a request is in flight, because the items are
                    // emptied before each load.
                    if (historyItems.isEmpty()) Text("No hay rectificaciones registradas.")
                    historyItems.forEach { item ->
                        HorizontalDivider()
                        Text("${allowanceStatus(item.previousStatus)} → ${allowanceStatus(item.status)}", fontWeight = FontWeight.SemiBold)
                        Text(item.createdAt, style = MaterialTheme.typography.bodySmall)
                        Text("Motivo: ${item.reason}")
                    }
                }
            },
            confirmButton = { TextButton(onClick = { historyFor = null }) { Text("Cerrar") } },
        )
    }

}

/**
 * Maps status codes to display labels; "RECHAZADO" is shown as "Denegado", and unknown codes are
 * shown unchanged.
 */
private fun allowanceStatus(status: String) = when (status) {
    "PENDIENTE" -> "Pendiente"
    "EN_LIQUIDACION" -> "En liquidación"
    "PAGADO" -> "Pagado"
    "RECHAZADO" -> "Denegado"
    else -> status
}
