/*
 * Compose building blocks for the passenger report dashboard: a header composable,
 * month-navigation helpers, accessibility labels and small state writers. AnalysisHeader only
 * reads its arguments and draws a gradient banner with a title and summary pills. The month
 * helpers work out a target YearMonth and pass it, with the shared from/until states, to
 * selectMonth. Writing to those MutableState holders, directly or through selectMonth, makes any
 * composable that reads them recompose.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.PassengerReportSnapshot
import java.time.LocalDate
import java.time.YearMonth

/**
 * Draws the banner; wide switches to larger padding and title size, and a null report still
 * renders with a zero service count.
 */
@Composable
private fun AnalysisHeader(
    report: PassengerReportSnapshot?,
    from: String,
    until: String,
    scope: PassengerReportScope,
    validRange: Boolean,
    wide: Boolean
) {
    // The gradient runs horizontally from brandNavy to brandNavySoft, and padding is 24dp when
    // wide and 18dp otherwise.
    Column(
        Modifier
            .fillMaxWidth()
            .background(
                Brush.horizontalGradient(listOf(brandNavy, brandNavySoft))
            )
            .padding(if (wide) 24.dp else 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "INTELIGENCIA OPERATIVA",
            color = brandCyan,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.6.sp
        )
        Spacer(Modifier.height(6.dp))
        // The explicit contentDescription repeats the visible title text for screen readers.
        Text(
            "Cada servicio, al detalle",
            color = Color.White,
            fontSize = (if (wide) 30 else 25).sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.6).sp,
            lineHeight = 34.sp,
            modifier = Modifier.semantics { contentDescription = "Cada servicio, al detalle" }
        )
        Text(
            "Una visión clara de tu actividad, tus recursos y el margen previsto.",
            color = Color(0xFFCEDCE7),
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 5.dp)
        )
        Spacer(Modifier.height(14.dp))
        // FlowRow wraps the pills onto further rows when the banner is too narrow, keeping 8dp
        // between pills and 7dp between rows.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // When the range is invalid, a prompt to review the period is shown and the dates are
            // not formatted.
            val period = if (validRange) "${reportDate(from)} — ${reportDate(until)}" else "Revisa el periodo"
            ReportPill(period, dark = true)
            ReportPill(scope.label, dark = true)
            // Either a null report or null lines gives a count of 0, so the pill reads "0
            // servicios".
            ReportPill("${report?.lines?.size ?: 0} servicios", dark = true)
        }
    }
}

// Steps back from the selected start month, or from today's month when none is set.
private fun selectPreviousMonth(
    fromDate: LocalDate?,
    today: LocalDate,
    from: MutableState<String>,
    until: MutableState<String>
) {
    (fromDate?.let(YearMonth::from) ?: YearMonth.from(today)).minusMonths(1).also { month ->
        selectMonth(from, until, month)
    }
}

/**
 * Being an extension on SemanticsPropertyReceiver lets this be passed directly as the block of
 * Modifier.semantics.
 */
private fun SemanticsPropertyReceiver.previousMonthDescription() {
    contentDescription = "Analizar mes anterior"
}

/**
 * Unlike the previous and next helpers, this ignores any selected start and always uses today's
 * month.
 */
private fun selectCurrentMonth(
    today: LocalDate,
    from: MutableState<String>,
    until: MutableState<String>
) {
    YearMonth.from(today).also { month ->
        selectMonth(from, until, month)
    }
}

// Steps forward from the selected start month, or from today's month when none is set.
private fun selectNextMonth(
    fromDate: LocalDate?,
    today: LocalDate,
    from: MutableState<String>,
    until: MutableState<String>
) {
    (fromDate?.let(YearMonth::from) ?: YearMonth.from(today)).plusMonths(1).also { month ->
        selectMonth(from, until, month)
    }
}

private fun SemanticsPropertyReceiver.nextMonthDescription() {
    contentDescription = "Analizar mes siguiente"
}

/**
 * Reading expandedFilters.value during composition makes the label recompose and switch text
 * whenever the state flips.
 */
@Composable
private fun RowScope.FiltersToggleLabel(expandedFilters: MutableState<Boolean>) {
    Text(if (expandedFilters.value) "Cerrar filtros" else "Filtrar y elegir periodo")
}

@Composable
private fun RowScope.HelpToggleLabel(help: MutableState<Boolean>) {
    Text(if (help.value) "Cerrar ayuda" else "Cómo leer el informe")
}

/**
 * Assigning value notifies every composable that reads query so it recomposes with the new text.
 */
private fun updateQuery(query: MutableState<String>, value: String) {
    query.value = value
}

private fun updateFrom(from: MutableState<String>, value: String) {
    from.value = value
}
