/*
 * Each private composable here renders one item of the passenger report dashboard's lazy list by
 * handing its inputs to a content or report composable. The caller's MutableState holders (date
 * range, analysis, filters, view, sort and export status) are passed through by reference. A write
 * made inside one item is therefore read by any other item given the same holder. The alerts item
 * also picks which allowance and export notices to show and in what order.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.AllowanceReportCosts
import es.rentatec.decatransportes.util.PassengerReportSnapshot
import es.rentatec.decatransportes.util.PassengerReportTotals
import es.rentatec.decatransportes.util.PassengerReportView
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * Used only when formatting the allowance check time, so the zone name from the "z" pattern letter
 * follows Spanish locale rules.
 */
private val reportLocale: Locale = Locale("es", "ES")

/**
 * Wraps the header content in a full-width navy card with 20 dp corners. The from, until and
 * analysis holders are passed on, not their values, so the header content can change them.
 */
@Composable
private fun LazyItemScope.dashboardHeaderItem(
    wide: Boolean,
    validRange: Boolean,
    report: PassengerReportSnapshot,
    from: MutableState<LocalDate>,
    until: MutableState<LocalDate>,
    analysis: MutableState<String>
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = brandNavy,
        shape = RoundedCornerShape(20.dp)
    ) {
        dashboardHeaderContent(wide, validRange, report, from, until, analysis)
    }
}

@Composable
private fun LazyItemScope.dashboardFiltersItem(
    validRange: Boolean,
    calculation: Result<PassengerReportSnapshot>,
    fromDate: LocalDate,
    today: LocalDate,
    from: MutableState<LocalDate>,
    until: MutableState<LocalDate>,
    expandedFilters: MutableState<Boolean>,
    help: MutableState<Boolean>,
    query: MutableState<String>,
    clientChoices: List<String>,
    vehicleChoices: List<String>,
    driverChoices: List<String>,
    analysis: MutableState<String>,
    kind: MutableState<String>,
    client: MutableState<String>,
    vehicle: MutableState<String>,
    driver: MutableState<String>
) {
    // Every filter holder and choice list is forwarded unchanged; this item adds only the card
    // around them.
    SectionCard(modifier = Modifier.fillMaxWidth()) {
        dashboardFiltersContent(
            validRange = validRange,
            calculation = calculation,
            fromDate = fromDate,
            today = today,
            from = from,
            until = until,
            expandedFilters = expandedFilters,
            help = help,
            query = query,
            clientChoices = clientChoices,
            vehicleChoices = vehicleChoices,
            driverChoices = driverChoices,
            analysis = analysis,
            kind = kind,
            client = client,
            vehicle = vehicle,
            driver = driver,
            flowScope = this
        )
    }
}

@Composable
private fun LazyItemScope.dashboardMetricsItem(
    totals: PassengerReportTotals,
    allowanceCosts: AllowanceReportCosts?,
    wide: Boolean
) {
    // Only whether allowance costs exist reaches the metrics, as a Boolean, so a null value means
    // the metrics treat the costs as unverified.
    ReportMetrics(totals, allowanceCosts != null, wide)
}

@Composable
private fun LazyItemScope.dashboardAlertsItem(
    allowanceError: String,
    allowanceCosts: AllowanceReportCosts?,
    allowanceLoading: Boolean,
    view: MutableState<PassengerReportView>,
    validRange: Boolean,
    report: PassengerReportSnapshot,
    serviceRows: List<String>,
    coroutine: CoroutineScope,
    onRefreshAllowances: () -> Unit,
    fromDate: LocalDate,
    untilDate: LocalDate,
    exportBusy: MutableState<Boolean>,
    exportError: MutableState<String>,
    exportFile: MutableState<File?>,
    onExportMonth: (String) -> Unit
) {
    with(this) {
        // First row: the view chips built by dashboardAlertsRow, which receives the view holder
        // and this FlowRow's scope.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) { dashboardAlertsRow(view, this) }

        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Second row: the action buttons, which receive the range and report data together
            // with the export holders and callbacks.
            dashboardActionsRow(
                validRange, report, serviceRows, coroutine, onRefreshAllowances,
                allowanceLoading, fromDate, untilDate, exportBusy, view, exportError,
                exportFile, onExportMonth, allowanceCosts, this
            )
        }

        // An allowance error always wins. The unverified warning appears only when there are no
        // costs and no load is running, so nothing appears here while loading.
        if (allowanceError.isNotBlank()) {
            ReportNotice(allowanceError)
        } else if (allowanceCosts == null && !allowanceLoading) {
            ReportNotice("Las dietas no están verificadas. Los costes totales y márgenes quedan por comprobar; el CSV indica esta circunstancia.")
        }
        allowanceCosts?.let { costs ->
            // Falls back to the raw timestamp when it cannot be parsed
            val checkedAt = runCatching {
                // Instant.parse accepts an ISO-8601 instant with a zone marker. The result is
                // shown in the device's zone, for example as "dd/MM/yyyy HH:mm" followed by the
                // zone name.
                Instant.parse(costs.asOf).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm z", reportLocale))
            }.getOrDefault(costs.asOf)
            Text(
                "Dietas comprobadas: $checkedAt",
                color = textMuted,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 7.dp)
            )
        }
        // A blank export error shows no notice; a non-blank one uses the error style.
        exportError.value.takeIf { it.isNotBlank() }?.let { ReportNotice(it, error = true) }
        // The file card depends only on exportFile, so it can appear together with an export error
        // notice. exportError is passed to the card as well.
        exportFile.value?.let { file ->
            Surface(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                color = softGreen,
                shape = RoundedCornerShape(10.dp)
            ) { dashboardExportFileCard(file, exportError) }
        }
    }
}

@Composable
private fun LazyItemScope.dashboardOverviewItem(
    report: PassengerReportSnapshot,
    wide: Boolean,
    view: MutableState<PassengerReportView>,
    sort: MutableState<String>
) {
    // The click lambdas use remember with no keys, so the first lambdas are kept across
    // recompositions, along with the view and sort holders they captured then.
    ReportOverview(
        report = report,
        wide = wide,
        onServices = remember {
            {
                // Opening the services list also sets the sort to the "Menor margen" option before
                // the view changes.
                view.value = PassengerReportView.SERVICES
                sort.value = "Menor margen"
            }
        },
        onIncidents = remember { { view.value = PassengerReportView.INCIDENTS } }
    )
}

@Composable
private fun LazyItemScope.dashboardStatusItem(report: PassengerReportSnapshot) {
    // The status distribution receives the whole snapshot and nothing else.
    ReportStatusDistribution(report)
}
