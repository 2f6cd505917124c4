/*
 * Builds the Compose sections of a passenger report screen: Spanish titles with hint text, a
 * picker for the service order, empty-state placeholders and page-step helpers. The caller owns
 * all state, so sort and view are MutableState values whose changes recompose these sections, and
 * page is a MutableIntState written from the current page. ServiceDetailsSection opens a FlowRow
 * and passes that FlowRow's scope to ServiceDetailsContent, so the picker is laid out as one more
 * flow item beside the title column.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.PassengerReportAnalysis
import es.rentatec.decatransportes.util.PassengerReportSnapshot
import es.rentatec.decatransportes.util.PassengerReportView
import java.util.Locale

/**
 * The view label is lowercased with Spanish rules rather than the device's default locale.
 */
private val reportLocale = Locale("es", "ES")

@Composable
private fun ServiceDetailsContent(
    sort: MutableState<String>,
    scope: FlowRowScope,
) {
    // The title column is capped at 470dp so the picker can sit beside it on wide screens or wrap
    // to the next row on narrow ones.
    Column(modifier = Modifier.widthIn(max = 470.dp)) {
        Text(
            "Detalle de servicios",
            color = brandNavy,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        Text("Consulta los importes, recursos, documentos y seguimiento de cada ficha.", color = textMuted, fontSize = 12.sp)
    }
    with(scope) {
        // The options are the display strings themselves: the identity mapper shows each one as it
        // is, and a pick writes that string straight into sort.
        SimplePicker(
            "Ordenar", listOf("Fecha e inicio", "Mayor importe", "Menor margen", "Cliente"), sort.value, { it }, { sort.value = it }, Modifier.width(210.dp), compact = true
        )
    }
}

@Composable
private fun ServiceDetailsSection(
    sort: MutableState<String>,
    scope: ColumnScope,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) { ServiceDetailsContent(sort, this) }
}

@Composable
private fun AnalysisSection(
    groupRows: List<*>,
    view: MutableState<PassengerReportView>,
    scope: ColumnScope,
) {
    Text(
        "Análisis por ${view.value.label.lowercase(reportLocale)}",
        color = brandNavy,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
    // The drivers view warns that rows overlap, since team driving credits both drivers, so their
    // amounts must not be added up; every other view gets a hint to tap a row instead.
    Text(
        if (view.value == PassengerReportView.DRIVERS) "Incluye ambos conductores cuando hay conducción en equipo. Los importes son de sus servicios asociados; no sumes las filas. Los taxis no añaden días de autocar." else "Pulsa una fila para abrir los servicios que forman su resultado.",
        color = textMuted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
    // With no group rows, the placeholder is shown under the heading.
    if (groupRows.isEmpty())
        ReportEmpty()
}

@Composable
private fun LinkedIncidentsSection(
    report: PassengerReportSnapshot,
    scope: ColumnScope,
) {
    Text(
        "Incidencias de los servicios seleccionados",
        color = brandNavy,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
    Text(
        "Se imputan al servicio al que pertenecen, aunque se registren en otra fecha. Evita volver a anotar este mismo gasto en la ficha.",
        color = textMuted, fontSize = 12.sp
    )
    if (report.linkedIncidents.isEmpty()) {
        ReportEmpty(
            "No hay incidencias vinculadas a estos servicios."
        )
    }
}

@Composable
private fun UnassignedIncidentsSection(
    report: PassengerReportSnapshot,
    scope: ColumnScope,
) {
    Text(
        "Sin servicio localizable en el periodo",
        color = brandNavy,
        fontWeight = FontWeight.Bold
    )
    // Each incident cost goes through moneyCents and the results are summed before reportMoney
    // formats them, so the count and the total both cover the whole unassigned list.
    Text(
        "${report.unassignedIncidents.size} incidencias · ${reportMoney(report.unassignedIncidents.sumOf { PassengerReportAnalysis.moneyCents(it.cost) })}. Se muestran por fecha de incidencia y no se imputan al margen. No se les aplica el filtro de cliente, estado o tipo del servicio.",
        color = textMuted,
        fontSize = 12.sp
    )
}

private fun goToPreviousPage(
    currentPage: Int,
    page: MutableIntState,
) {
    // The value is written without clamping, so callers must only step back from a page above the
    // first.
    page.intValue = (currentPage - 1)
}

private fun goToNextPage(
    currentPage: Int,
    page: MutableIntState,
) {
    // There is no upper bound here either; the caller must keep the result within the page count.
    page.intValue = (currentPage + 1)
}
