/*
 * Holds the passenger-report filters in saveable state and hands them to FilterCard and
 * ReportFilterFields, which edit them through callbacks. The filters are the date range, analysis
 * scope, report kind, client, vehicle and driver choices, and the two toggles. The quick-range
 * buttons rewrite from and until as ISO date strings built from today. PassengerReportsStore
 * supplies the earliest charge date, the choice lists and a change counter. The store is cleared
 * when the dashboard leaves composition.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import es.rentatec.decatransportes.util.PassengerReportKind
import es.rentatec.decatransportes.util.PassengerReportScope
import java.time.LocalDate

@Composable
fun PassengerReportsDashboard(
    showHeader: Boolean = true
) {
    // Recomputed on every recomposition, while fromDate below is remembered once without keys and
    // does not follow later store changes.
    val today = LocalDate.now()
    // When the store reports no earliest charge date, fromDate falls back to thirty days before
    // today.
    val fromDate = remember { PassengerReportsStore.earliestChargeDate() ?: today.minusDays(30) }
    // Dates are kept as LocalDate.toString strings in yyyy-MM-dd form, so rememberSaveable can
    // store them without a custom saver. The default spans today minus 30 through today, which is
    // 31 calendar days.
    val from = rememberSaveable { mutableStateOf(today.minusDays(30).toString()) }
    val until = rememberSaveable { mutableStateOf(today.toString()) }
    val analysis = rememberSaveable { mutableStateOf(PassengerReportScope.ClientReport) }
    val kind = rememberSaveable { mutableStateOf(PassengerReportKind.Payments) }
    // An empty string means nothing is selected; a selection stores the chosen item's key, not its
    // label.
    val client = rememberSaveable { mutableStateOf("") }
    val vehicle = rememberSaveable { mutableStateOf("") }
    val driver = rememberSaveable { mutableStateOf("") }
    val expandedFilters = rememberSaveable { mutableStateOf(false) }
    val help = rememberSaveable { mutableStateOf(false) }
    // Captures the store's change counter on first composition and restores it on recreation;
    // chargesVersionValue is the plain value passed down to ReportFilterFields.
    val chargesVersion = rememberSaveable { mutableLongStateOf(PassengerReportsStore.changes()) }
    val chargesVersionValue = chargesVersion.longValue
    // Keyed on Unit, so the effect starts once. Its onDispose empties the store when the dashboard
    // leaves composition, and the store's data lasts only while this screen is shown.
    DisposableEffect(Unit) {
        onDispose {
            PassengerReportsStore.clear()
        }
    }
    // The kind is passed as null while it is not available for the current scope and driver
    // choice. The stored value is kept, so it shows again once it becomes available.
    FilterCard(
        title = "Filtros",
        showHeader = showHeader,
        // Quick date ranges plus the filter and help toggles
        flowContent = {
            OutlinedButton(
                onClick = {
                    from.value = fromDate.toString()
                    until.value = today.toString()
                },
                modifier = Modifier.semantics { contentDescription = "Todo el historial" }
            ) {
                // Sets the range from the earliest charge date through today.
                Text("Todo")
            }
            OutlinedButton(
                onClick = {
                    from.value = today.toString()
                    until.value = today.toString()
                }
            ) {
                Text("Hoy")
            }
            OutlinedButton(
                onClick = {
                    val monthStart = today.withDayOfMonth(1)
                    from.value = (if (fromDate.isAfter(monthStart)) fromDate else monthStart).toString()
                    until.value = today.toString()
                },
                modifier = Modifier.semantics { contentDescription = "Mes en curso" }
            ) {
                // Starts at the later of the first of the month and fromDate. If the earliest
                // charge fell on the 10th of this month, from becomes the 10th rather than the
                // 1st.
                Text("Este mes")
            }
            TextButton(onClick = { expandedFilters.value = !expandedFilters.value }) {
                // The same flag drives forcedExpanded and showChoiceFields, so this button also
                // reveals the client, vehicle and driver pickers.
                Text(if (expandedFilters.value) "Menos filtros" else "Más filtros")
            }
            TextButton(onClick = { help.value = !help.value }) {
                Text(if (help.value) "Ocultar ayuda" else "Ayuda")
            }
        },
        forcedExpanded = expandedFilters.value,
        content = {
            ReportFilterFields(
                from = from.value,
                until = until.value,
                onFromChange = { from.value = it },
                onUntilChange = { until.value = it },
                analysis = analysis.value,
                analysisLabel = { it.label },
                onAnalysisSelected = { analysis.value = it },
                kind = kind.value.takeIf { selected -> selected.isAvailableFor(analysis.value, driver.value.isNotBlank()) },
                kindLabel = { it.label },
                onKindSelected = { kind.value = it },
                clients = PassengerReportsStore.recipientChoices(),
                selectedClient = client.value,
                clientLabel = { it.label },
                onClientSelected = { client.value = it.key },
                vehicles = PassengerReportsStore.vehicleChoices(),
                selectedVehicle = vehicle.value,
                vehicleLabel = { it.label },
                onVehicleSelected = { vehicle.value = it.key },
                drivers = PassengerReportsStore.driverChoices(),
                selectedDriver = driver.value,
                driverLabel = { it.label },
                onDriverSelected = { driver.value = it.key },
                chargesVersion = chargesVersionValue,
                showChoiceFields = expandedFilters.value
            )
        },
        presetContent = {
            OutlinedButton(
                onClick = {
                    from.value = today.withDayOfYear(1).toString()
                    until.value = today.toString()
                }
            ) {
                // Runs from the first day of the current year through today.
                Text("Año en curso")
            }
            // Thirty days counting today
            OutlinedButton(
                onClick = {
                    from.value = today.minusDays(29).toString()
                    until.value = today.toString()
                }
            ) {
                // Uses minusDays(29) so that today plus the 29 days before it make exactly thirty
                // days.
                Text("Últimos 30 días")
            }
        }
    )
}
