/*
 * Holds the passenger report filters (date range, client, vehicle, driver, text query, analysis
 * scope and report kind) in saveable state, so they survive recomposition and configuration
 * changes. Two preset buttons write the date range through shared state holders, and a reset
 * button restores the other filters to their defaults. A row of pills then reflects whichever
 * entity or kind filters are currently set.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.util.PassengerReportChoice
import es.rentatec.decatransportes.util.PassengerReportKind
import es.rentatec.decatransportes.util.PassengerReportScope
import java.time.LocalDate

/**
 * Each choice list serves only as a key-to-label lookup for the matching pill.
 */
@Composable
fun PassengerReportsDashboard(
    clientChoices: List<PassengerReportChoice>,
    vehicleChoices: List<PassengerReportChoice>,
    driverChoices: List<PassengerReportChoice>,
) {
    // Kept as MutableState holders rather than delegated vars so the preset helpers can write into
    // them directly; null means no bound is set.
    val from = rememberSaveable { mutableStateOf<LocalDate?>(null) }
    val until = rememberSaveable { mutableStateOf<LocalDate?>(null) }
    // An empty key means no selection, which is why the pills test isNotBlank.
    var client by rememberSaveable { mutableStateOf("") }
    var vehicle by rememberSaveable { mutableStateOf("") }
    var driver by rememberSaveable { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    var analysisScope by rememberSaveable { mutableStateOf(PassengerReportScope.OPERATIONS) }
    var kind by rememberSaveable { mutableStateOf(PassengerReportKind.ALL) }
    // Not saveable and not recomputed on recomposition, so both presets use the date from when the
    // dashboard entered composition.
    val today = remember { LocalDate.now() }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Date range presets and filter reset
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TextButton(
                onClick = { applyFirstPreset(today, from, until) },
            ) { Text("Hoy") }
            TextButton(
                onClick = { applySecondPreset(today, from, until) },
            ) { Text("Semana") }
            // Resets everything except from and until, so the chosen date range outlives a filter
            // reset.
            TextButton(
                onClick = {
                    client = ""
                    vehicle = ""
                    driver = ""
                    query = ""
                    analysisScope = PassengerReportScope.OPERATIONS
                    kind = PassengerReportKind.ALL
                },
            ) { Text("Limpiar filtros") }
        }

        // Pills summarising the active filters
        FlowRow {
            if (client.isNotBlank()) {
                // An unknown client key falls back to generic text, as does the driver pill,
                // whereas the vehicle pill shows the raw key.
                ReportPill(clientChoices.firstOrNull { it.key == client }?.label ?: "Cliente seleccionado")
            }
            if (vehicle.isNotBlank()) {
                ReportPill(vehicleChoices.firstOrNull { it.key == vehicle }?.label ?: vehicle)
            }
            if (driver.isNotBlank()) {
                ReportPill(driverChoices.firstOrNull { it.key == driver }?.label ?: "Conductor seleccionado")
            }
            // ALL is the default kind, so it gets no pill.
            if (kind != PassengerReportKind.ALL) {
                ReportPill(kind.label)
            }
        }
    }
}
