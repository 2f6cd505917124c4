package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.tachograph.TachoComplianceReport
import java.time.LocalDate

@Composable
private fun ColumnScope.SummaryTotals(
    possible: Int,
    pending: Int,
    missing: Long,
    detailView: MutableState<String>,
    selectedIssueDay: MutableState<LocalDate?>,
    selectedIssueGroup: MutableState<TachoIssueGroup>,
) {
    Text("Qué necesita atención", color = brandNavy, fontWeight = FontWeight.SemiBold)
    // Only possible breaches turn this line red; data or context warnings alone keep the normal
    // colour.
    Text(
        "$possible posibles incumplimientos · $pending avisos de datos o contexto",
        color = if (possible > 0) MaterialTheme.colorScheme.error else brandInk,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
    // Only a positive missing duration counts as a gap; zero or less shows the no-gaps text.
    Text(
        if (missing > 0) "${tachoDuration(missing)} sin dato. Solicita los originales o justificantes: un hueco no es descanso ni trabajo cero." else "Sin huecos en esta vista. Las firmas, excepciones y periodos no incluidos requieren comprobación.",
        color = textMuted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
    Text(
        "Los totales corresponden a fechas de calendario. La conducción diaria legal se cuenta entre descansos; no se reinicia automáticamente a medianoche.",
        color = textMuted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
    // Opens the issue list with the day and group filters cleared
    TextButton(
        onClick = { detailView.value = "issues"; selectedIssueDay.value = null; selectedIssueGroup.value = TachoIssueGroup.ALL },
        content = { Text("Revisar huecos y posibles excesos") }
    )
}

@Composable
private fun FlowRowScope.FilterChips(
    detailView: MutableState<String>,
    selectedIssueDay: MutableState<LocalDate?>,
    window: TachoReviewWindow
) {
    // The view keys "activity", "issues" and "rules" are plain strings, so they must match exactly
    // wherever detailView is read.
    FilterChip(
        selected = detailView.value == "activity",
        onClick = { detailView.value = "activity" },
        label = { Text("Actividad diaria") }
    )
    // Unlike the summary button, this clears only the day filter and keeps the chosen issue group.
    FilterChip(
        selected = detailView.value == "issues",
        onClick = { detailView.value = "issues"; selectedIssueDay.value = null },
        label = { Text("Incidencias · ${window.issues.size}") }
    )
    FilterChip(
        selected = detailView.value == "rules",
        onClick = { detailView.value = "rules" },
        label = { Text("Límites y umbrales") }
    )
}

@Composable
private fun FlowRowScope.IssueGroupChips(selectedIssueGroup: MutableState<TachoIssueGroup>) {
    // One chip per enum entry in declaration order, ALL included; exactly one group is selected at
    // a time.
    TachoIssueGroup.entries.forEach { group ->
        FilterChip(
            selected = selectedIssueGroup.value == group,
            onClick = { selectedIssueGroup.value = group },
            label = { Text(group.label) }
        )
    }
}

@Composable
private fun ColumnScope.ShowSourcesSection(showSources: MutableState<Boolean>, report: TachoComplianceReport) {
    // The excluded-file count appears only while the section is collapsed.
    TextButton(onClick = { showSources.value = !showSources.value }, content = { Text(if (showSources.value) "Ocultar límites y archivos excluidos" else "Ver límites y archivos excluidos · ${report.excluded.size}") })
    Text(
        "Revisión operativa. Para comprobar estructura y firmas de un archivo, ábrelo en Descargas y archivo y pulsa «Verificar original».",
        color = textMuted,
        fontSize = 12.sp
    )
}
