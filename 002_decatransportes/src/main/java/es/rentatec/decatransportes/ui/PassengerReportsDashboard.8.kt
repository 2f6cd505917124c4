/*
 * Composable pieces of the passenger reports screen. ReportsSectionContent stacks the period
 * filters, a search field, optional detail filters and controls, error messages and an
 * active-filter row. It reads and writes only the MutableState holders its caller passes in, so
 * every filter edit made here reaches the caller through those same shared states. The smaller
 * helpers render tab labels, button captions that switch on busy flags, and a button that exports
 * the month of the chosen start date.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.AllowanceReportCosts
import es.rentatec.decatransportes.util.PassengerReportKind
import es.rentatec.decatransportes.util.PassengerReportView
import java.time.LocalDate
import java.time.YearMonth

/**
 * The caller works out validRange and calculation. A null calculation means there is no result to
 * report yet, so no calculation error is shown.
 */
@Composable
private fun ColumnScope.ReportsSectionContent(
    validRange: Boolean,
    calculation: Result<PassengerReportCalculation>?,
    fromDate: LocalDate,
    today: LocalDate,
    from: MutableState<LocalDate?>,
    until: MutableState<LocalDate?>,
    expandedFilters: MutableState<Boolean>,
    help: MutableState<Filter?>,
    query: MutableState<String>,
    clientChoices: List<String>,
    vehicleChoices: List<String>,
    driverChoices: List<String>,
    analysis: MutableState<ReportAnalysis>,
    kind: MutableState<PassengerReportKind>,
    client: MutableState<String>,
    vehicle: MutableState<String>,
    driver: MutableState<String>,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { ReportPeriodFilters(fromDate, today, from, until, expandedFilters, help) }
    Spacer(Modifier.height(10.dp))
    SearchField(
        queryText(query),
        { updateQuery(query, it) },
        "Buscar referencia, cliente, trayecto, matrícula o conductor",
        Modifier.fillMaxWidth().testTag("reports-query"),
    )
    // The detail filters and the filter controls are composed only while filtersExpanded reports
    // the expanded state. When collapsed, only the period row and the search field remain.
    if (filtersExpanded(expandedFilters)) {
        Spacer(Modifier.height(14.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ReportDetailFilters(
                clientChoices,
                vehicleChoices,
                driverChoices,
                from,
                until,
                analysis,
                kind,
                client,
                vehicle,
                driver,
            )
        }
        FlowRow(
            modifier = Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) { ReportFilterControls(today, from, until, client, vehicle, driver, query, analysis, kind) }
    }
    // An invalid range only adds this warning. The search field and the filters above it stay in
    // place so the user can correct the dates.
    if (!validRange) {
        Text(
            "Selecciona un periodo válido. La fecha final no puede ser anterior a la inicial.",
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(top = 8.dp),
            fontSize = 12.sp,
        )
    }
    // Only a failed Result shows text. A null or successful calculation shows nothing, and an
    // exception without a message falls back to the generic hint.
    calculation?.exceptionOrNull()?.let {
        Text(
            "No se puede calcular el informe: ${it.message ?: "revisa los datos registrados"}",
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp,
        )
    }
    // The row appears when any of client, vehicle or driver is non-blank, or when the kind is not
    // ALL. For example, changing only the kind while all three texts are blank still shows it.
    if (
        listOf(clientText(client), vehicleText(vehicle), driverText(driver)).any { it.isNotBlank() } ||
            reportKind(kind) != PassengerReportKind.ALL
    ) {
        Spacer(Modifier.height(10.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) { ReportEntityFilters(clientChoices, vehicleChoices, driverChoices, client, vehicle, driver, kind) }
    }
}
/**
 * Passes the tab to setReportView with the arguments in the opposite order to this function's
 * parameters.
 */
private fun selectReportTab(tab: PassengerReportView, viewState: MutableState<PassengerReportView>) {
    setReportView(viewState, tab)
}
@Composable private fun ReportTabLabel(tab: PassengerReportView) {
    Text(tab.label)
}

@Composable
private fun RowScope.ExportButtonText(busy: MutableState<Boolean>) {
    // The caption follows isExporting(busy), so it changes as soon as the busy state changes.
    Text(if (isExporting(busy)) "Guardando…" else "Exportar vista CSV")
}

@Composable
private fun RowScope.AllowanceButtonText(allowanceLoading: Boolean) {
    Text(if (allowanceLoading) "Comprobando dietas…" else "Actualizar dietas")
}

@Composable
private fun ExportMonthButton(
    onExportMonth: (YearMonth) -> Unit,
    fromDate: LocalDate,
    allowanceCosts: AllowanceReportCosts?,
    allowanceLoading: Boolean,
) {
    // The month is taken from fromDate alone. A start date anywhere in a month exports that whole
    // calendar month, whatever the end date is. The button is enabled only while allowance costs
    // are loaded and no allowance check is running.
    TextButton(
        onClick = { onExportMonth(YearMonth.from(fromDate)) },
        enabled = allowanceCosts != null && !allowanceLoading,
    ) { Text("Exportar mes seleccionado") }
}
