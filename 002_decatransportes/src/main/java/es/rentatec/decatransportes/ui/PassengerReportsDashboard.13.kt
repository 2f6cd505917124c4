/*
 * Assembles the passenger-report screen as lazy list items. addReportItems always emits a filter
 * header and a filter section, and adds a help card when isHelpVisible allows it. Only once both a
 * report snapshot and totals exist does it add the totals, the allowance section, a block chosen
 * by the current view, an optional pager and the footer. Filters, view, sort, page, selection and
 * export status live in MutableState holders owned by the caller and passed down, so child
 * composables can change them and the list is rebuilt on the next recomposition. The small helpers
 * at the end only get or set one holder's value.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.PassengerReportGroup
import es.rentatec.decatransportes.util.PassengerReportKind
import es.rentatec.decatransportes.util.PassengerReportLine
import es.rentatec.decatransportes.util.PassengerReportScope
import es.rentatec.decatransportes.util.PassengerReportSnapshot
import es.rentatec.decatransportes.util.PassengerReportTotals
import es.rentatec.decatransportes.util.PassengerReportView
import java.time.LocalDate

// Footer of the report list: disclaimer about the figures and a warning for entries with invalid dates.
@Composable private fun LazyItemScope.reportFooter(report: PassengerReportSnapshot) {
    // The disclaimer is shown every time the footer is, whatever the report contents.
    Text("Precios y costes operativos registrados. Este análisis no acredita " +
        "facturación ni cobro. Las dietas aprobadas se imputan una sola vez a su " +
        "servicio; no incluyen pendientes o rechazadas.", color = textMuted, fontSize = 11.sp, lineHeight = 17.sp, modifier = Modifier.padding(4.dp))
    // The warning appears only when at least one entry was excluded for an invalid date; a count
    // of zero hides it, leaving only the disclaimer and spacer.
    if (report.invalidDateCount > 0) Text("${report.invalidDateCount} fichas tienen " +
        "fecha inválida y no se han incluido. Revisa sus fechas en Servicios.", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
    Spacer(Modifier.height(12.dp))
}


// Builds the report list; service and group rows are shown in pages of 30.
private fun LazyListScope.addReportItems(
    report: PassengerReportSnapshot?,
    totals: PassengerReportTotals?,
    serviceRows: List<PassengerReportLine>,
    currentPage: Int,
    groupRows: List<PassengerReportGroup>,
    count: Int,
    wide: Boolean,
    validRange: Boolean,
    fromState: MutableState<String>,
    untilState: MutableState<String>,
    analysisState: MutableState<PassengerReportScope?>,
    calculation: Result<PassengerReportScope?>,
    fromDate: LocalDate,
    today: LocalDate,
    expandedFiltersState: MutableState<Boolean>,
    helpState: MutableState<Boolean>,
    queryState: MutableState<String>,
    clientChoices: List<String>,
    vehicleChoices: List<String>,
    driverChoices: List<String>,
    kindState: MutableState<PassengerReportKind>,
    clientState: MutableState<String?>,
    vehicleState: MutableState<String?>,
    driverState: MutableState<String?>,
    allowanceCosts: es.rentatec.decatransportes.util.AllowanceReportCosts?,
    allowanceError: String?,
    allowanceLoading: Boolean,
    viewState: MutableState<PassengerReportView>,
    coroutine: kotlinx.coroutines.CoroutineScope,
    onRefreshAllowances: () -> Unit,
    untilDate: LocalDate,
    exportBusyState: MutableState<Boolean>,
    exportErrorState: MutableState<String?>,
    exportFileState: MutableState<String?>,
    onExportMonth: (String) -> Unit,
    sortState: MutableState<String>,
    selectedLineState: MutableState<PassengerReportLine?>,
    lastPage: Int,
    pageState: MutableIntState
) {
    // These first two items come before the null check on the report, so the filters stay usable
    // while no snapshot exists; FilterHeader receives the report as possibly null.
    item { FilterHeader(wide, validRange, report, fromState, untilState, analysisState) }
            item {
                FiltersSection(validRange, calculation, fromDate, today, fromState, untilState,
                    expandedFiltersState, helpState, queryState, clientChoices, vehicleChoices,
                    driverChoices, analysisState, kindState, clientState, vehicleState, driverState)
            }
            if (isHelpVisible(helpState)) { item { HelpCard() } }
            // Both values must be non-null for anything below to be emitted, including the pager
            // and footer; the smart cast then lets the items use them without further checks.
            if (report != null && totals != null) {
                item {
                    TotalsSection(
                        totals, allowanceCosts, wide
                    )
                }
                item {
                    AllowanceSection(
                        allowanceError, allowanceCosts, allowanceLoading, viewState,
                        validRange, report, serviceRows, coroutine,
                        onRefreshAllowances, fromDate, untilDate, exportBusyState,
                        exportErrorState, exportFileState, onExportMonth
                    )
                }
                // The view read from viewState picks the rows that follow. OVERVIEW always adds
                // four fixed items, while the other views add rows from lists that can be empty.
                when (currentView(viewState)) {
                    PassengerReportView.OVERVIEW -> {
                        item { OverviewHeader(report, wide, viewState, sortState) }
                        item {
                            OverviewSummary(report)
                        }
                        item {
                            OverviewDetails(report, wide)
                        }
                        item { OverviewFooter(report, clientState, viewState) }
                    }
                    PassengerReportView.INCIDENTS -> {
                        item { IncidentsHeader(report) }
                        // The keys let the lazy list keep each row's identity when the list
                        // changes; Compose requires keys to be unique within one list, so
                        // incidentKey and unassignedKey must not collide.
                        items(
                            items = report.linkedIncidents,
                            key = ::incidentKey
                        ) { incident -> IncidentRowItem(incident) }
                        // When there are no unassigned incidents, neither the header nor any rows
                        // are added, so the view ends after the linked incidents.
                        if (report.unassignedIncidents.isNotEmpty()) {
                            item { UnassignedHeader(report) }
                            items(
                                items = report.unassignedIncidents,
                                key = ::unassignedKey
                            ) { incident -> IncidentRowItem(incident) }
                        }
                    }
                    PassengerReportView.SERVICES -> {
                        item { ServiceSortBar(sortState) }
                        // The placeholder is added next to the items call rather than in place of
                        // it; with an empty list, the slice below yields no rows.
                        if (serviceRows.isEmpty()) { item { EmptyServiceRows() } }
                        // The page slice skips currentPage * 30 rows and keeps up to 30. For
                        // example, with page 2 and 75 rows it shows indexes 60 to 74. A page
                        // beyond the end gives an empty slice rather than an error.
                        items(
                            items = serviceRows.drop(currentPage * 30).take(30),
                            key = ::reportLineKey
                        ) { line -> ServiceRowItem(line, wide, selectedLineState) }
                    }
                    // All three grouping views share the same groupRows, the same paging and the
                    // same row composable, which receives every filter holder.
                    PassengerReportView.CLIENTS,
                    PassengerReportView.VEHICLES,
                    PassengerReportView.DRIVERS -> {
                        item { groupListHeader(groupRows, viewState) }
                        items(
                            items = groupRows.drop(currentPage * 30).take(30),
                            key = ::groupRowKey
                        ) { group ->
                            GroupRowItem(group, viewState, clientState, vehicleState, driverState)
                        }
                    }
                }
                // The pager depends only on count, not on the current view. A count of exactly 30
                // fits on one page and shows no pager, while 31 shows it. Because count is passed
                // separately from the row lists, it must match the list being paged.
                if (count > 30) {
                    item {
                        PagerBar(currentPage, count, lastPage, pageState)
                    }
                }
                // The footer is always the last item whenever a report and totals exist.
                item { reportFooter(report) }
    }
    }

/**
 * Each read/write pair wraps a single holder; a write changes the state that composables reading
 * it observe, so they recompose.
 */
private fun readFrom(from: MutableState<String>): String = from.value
private fun writeFrom(from: MutableState<String>, value: String) { from.value = value }
private fun readUntil(until: MutableState<String>): String = until.value
private fun writeUntil(until: MutableState<String>, value: String) { until.value = value }
private fun readAnalysis(analysis: MutableState<PassengerReportScope?>): PassengerReportScope? = analysis.value
private fun writeAnalysis(analysis: MutableState<PassengerReportScope?>, value: PassengerReportScope?) { analysis.value = value }
private fun readKind(kind: MutableState<PassengerReportKind>): PassengerReportKind = kind.value
private fun writeKind(kind: MutableState<PassengerReportKind>, value: PassengerReportKind) { kind.value = value }
private fun readClient(client: MutableState<String?>): String? = client.value
private fun writeClient(client: MutableState<String?>, value: String?) { client.value = value }
private fun readVehicle(vehicle: MutableState<String?>): String? = vehicle.value
