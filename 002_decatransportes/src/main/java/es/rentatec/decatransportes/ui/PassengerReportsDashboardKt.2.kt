/*
 * Renders pieces of a passenger report dashboard in Compose: an export row with refresh and a
 * conditional monthly export, and a top-clients list that navigates into other views. The caller
 * owns every MutableState passed in, and clicks here only write to them (view, client filter,
 * export busy/error/file, sort), leaving the caller to recompose. exportCurrentView receives the
 * same export state holders so it can toggle busy and record the result or error.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.AllowanceReportCosts
import es.rentatec.decatransportes.util.PassengerReportGroup
import es.rentatec.decatransportes.util.PassengerReportSnapshot
import es.rentatec.decatransportes.util.PassengerReportView
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope

/**
 * The monthly check compares against the month's real last day, so a range from the 1st to the
 * 30th of a 31-day month does not offer it, while the 1st to the 31st does.
 */
@Composable
private fun FlowRowScope.ExportActions(
    validRange: Boolean,
    report: PassengerReportSnapshot,
    serviceRows: List<*>,
    coroutine: CoroutineScope,
    onRefreshAllowances: () -> Unit,
    allowanceLoading: Boolean,
    fromDate: LocalDate?,
    untilDate: LocalDate,
    exportBusy: MutableState<Boolean>,
    view: MutableState<PassengerReportView>,
    exportError: MutableState<String?>,
    exportFile: MutableState<ExportedFile?>,
    onExportMonth: (LocalDate) -> Unit,
    allowanceCosts: AllowanceReportCosts
) {
    // Keyed only on report, serviceRows and coroutine; the state holders are read when clicked, so
    // their changing values need no new lambda.
    val exportView = remember(report, serviceRows, coroutine) {
        { exportCurrentView(report, coroutine, serviceRows, view, exportBusy, exportError, exportFile) }
    }
    // Disabled while an export is running, so a second click cannot start an overlapping export,
    // and while the range is invalid.
    Button(
        onClick = exportView,
        modifier = Modifier.testTag("reports-export-view"),
        enabled = !exportBusy.value && validRange
    ) { ExportButtonLabel(exportBusy) }
    OutlinedButton(onClick = onRefreshAllowances, enabled = !allowanceLoading) { RefreshLabel(allowanceLoading) }
    // The monthly export is offered only when the range is exactly one calendar month.
    if (fromDate != null && fromDate.dayOfMonth == 1 && untilDate == YearMonth.from(fromDate).atEndOfMonth()) {
        ReportTooltip("Exportación mensual original: incluye todos los estados y servicios de ese mes, sin aplicar los filtros de este panel.") {
            MonthTooltipContent(onExportMonth, fromDate, allowanceCosts, allowanceLoading)
        }
    }
}

@Composable
private fun ColumnScope.TopClientsSection(
    top: List<PassengerReportGroup>,
    client: MutableState<String>,
    view: MutableState<PassengerReportView>
) {
    Text("Clientes con mayor actividad económica", color = brandNavy, fontSize = 17.sp, fontWeight = FontWeight.Bold)
    Text("Precio acordado de los servicios incluidos en el análisis.", color = textMuted, fontSize = 12.sp)
    if (top.isEmpty()) ReportEmpty()
    // Each row's lambda is remembered per group; clicking sets that group's key as the client
    // filter and switches to the services view.
    top.forEach { g -> val openClient = remember(g) { { openGroup(g, client, view) } }; ReportGroupRow(group = g, view = PassengerReportView.CLIENTS, onOpen = openClient, compact = true) }
    // Remembered without keys, so it keeps the first view holder it was given.
    val openAllClients = remember { { view.value = PassengerReportView.CLIENTS } }
    TextButton(onClick = openAllClients) { Text("Ver listado completo de clientes →") }
}

private fun openGroup(group: PassengerReportGroup, client: MutableState<String>, view: MutableState<PassengerReportView>) { client.value = group.key; view.value = PassengerReportView.SERVICES }

// Sort options are shown by their own name.
private fun sortOptionLabel(option: String): String = option

/**
 * Because sortOptionLabel returns the option unchanged, the stored sort value is the same string
 * the user saw.
 */
private fun selectSort(sort: MutableState<String>, option: String) {
    sort.value = option
}
