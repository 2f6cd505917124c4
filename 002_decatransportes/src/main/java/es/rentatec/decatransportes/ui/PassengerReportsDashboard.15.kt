/*
 * Shows the passenger report dashboard body and the cards for its single metrics. The dashboard
 * body takes the report snapshot, totals, service and group rows, paging values, filter choices,
 * allowance and export status, and the mutable states that hold the user's selections. It decides
 * from the available width whether the layout is wide. It then hands everything, unchanged, to a
 * scrollable lazy column's content builder. That builder also receives the wide flag and the
 * column's scope. The metric card draws one label, value and caption triple, and its colour and
 * size depend on the totals and the width.
 */
package es.rentatec.decatransportes.ui

import android.net.Uri
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.AllowanceReportCosts
import es.rentatec.decatransportes.util.PassengerReportSnapshot
import es.rentatec.decatransportes.util.PassengerReportTotals
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope

/**
 * Receives the states as MutableState rather than plain values, so the content built below can
 * both read and write the selections, page and export status that the caller keeps.
 */
@Composable
private fun PassengerReportsDashboard_lambda59(
    validRange: Boolean,
    report: PassengerReportSnapshot,
    fromDate: LocalDate,
    today: LocalDate,
    clientChoices: List<String>,
    vehicleChoices: List<String>,
    driverChoices: List<String>,
    calculation: Result<PassengerReportSnapshot>?,
    totals: PassengerReportTotals,
    allowanceCosts: AllowanceReportCosts,
    serviceRows: List<ServiceReportRecord>,
    coroutine: CoroutineScope,
    onRefreshAllowances: () -> Unit,
    allowanceLoading: Boolean,
    untilDate: LocalDate,
    onExportMonth: (YearMonth) -> Unit,
    allowanceError: String?,
    currentPage: Int,
    groupRows: List<PassengerReportGroupRow>,
    count: Int,
    lastPage: Int,
    fromState: MutableState<LocalDate>,
    untilState: MutableState<LocalDate>,
    analysisState: MutableState<ReportAnalysis?>,
    expandedFiltersState: MutableState<Boolean>,
    helpState: MutableState<Boolean>,
    queryState: MutableState<String>,
    kindState: MutableState<String>,
    clientState: MutableState<String>,
    vehicleState: MutableState<String>,
    driverState: MutableState<String>,
    viewState: MutableState<ReportPresentation>,
    exportBusyState: MutableState<YearMonth?>,
    exportErrorState: MutableState<String?>,
    exportFileState: MutableState<Uri?>,
    sortState: MutableState<ServiceReportSort>,
    selectedLineState: MutableState<ServiceReportRecord?>,
    pageState: MutableIntState,
    boxScope: BoxWithConstraintsScope,
) {
    // The threshold is inclusive: a 920 dp wide box counts as wide, while a 919 dp one does not.
    // The resulting flag travels with every other argument into the column's content.
    val wide = boxScope.maxWidth >= 920.dp
    // The content lambda gets the column's scope and passes it as the last argument, after all the
    // values and states in the same order each time.
    ScrollableLazyColumn(
        modifier = Modifier.fillMaxSize(),
        spacing = 14.dp,
    ) { scope ->
        PassengerReportsDashboard_lambda59_0_0(
            report, totals, serviceRows, currentPage, groupRows, count, wide, validRange,
            fromState, untilState, analysisState, calculation, fromDate, today,
            expandedFiltersState, helpState, queryState, clientChoices, vehicleChoices, driverChoices,
            kindState, clientState, vehicleState, driverState, allowanceCosts, allowanceError,
            allowanceLoading, viewState, coroutine, onRefreshAllowances, untilDate,
            exportBusyState, exportErrorState, exportFileState, onExportMonth,
            sortState, selectedLineState, lastPage, pageState, scope,
        )
    }
}

// Content of a single metric card: label, value and caption. A negative margin is shown in the error color.
@Composable
private fun ReportMetricCard(
    metric: Triple<String, String, String>,
    margin: Boolean,
    t: PassengerReportTotals,
    wide: Boolean,
) {
    Column(Modifier.padding(16.dp)) {
        Text(
            metric.first,
            color = TextMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(9.dp))
        // The error colour applies only when the card is flagged as the margin card and the margin
        // is below zero. For example, a margin of -500 cents turns red. A null margin counts as 0,
        // so it stays navy.
        Text(
            metric.second,
            color = if (margin && (t.marginCents ?: 0L) < 0L) MaterialTheme.colorScheme.error else BrandNavy,
            fontSize = if (wide) 24.sp else 25.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // With minLines set to 2, a one-line caption still takes the height of two lines, so cards
        // with short and long captions end at the same height.
        Text(
            metric.third,
            modifier = Modifier.padding(top = 7.dp),
            color = TextMuted,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            minLines = 2,
        )
    }
}
