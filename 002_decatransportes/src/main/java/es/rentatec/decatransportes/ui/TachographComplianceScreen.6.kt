package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import es.rentatec.decatransportes.tachograph.TachoCompliancePolicy
import es.rentatec.decatransportes.tachograph.TachoDriverComplianceReport
import java.time.LocalDate

@Composable
private fun DriverPicker(
    drivers: List<TachoDriverComplianceReport>,
    driver: TachoDriverComplianceReport?,
    loading: Boolean,
    onDriver: (TachoDriverComplianceReport) -> Unit,
    modifier: Modifier,
) {
    SimplePicker(
        "Conductor",
        drivers,
        driver,
        ::driverLabel,
        onDriver,
        modifier,
        enabled = !loading && drivers.isNotEmpty(),
        emptyText = "Sin actividad de conductor interpretable",
    )
}

@Composable
private fun PolicyPicker(
    policy: TachoCompliancePolicy,
    onPolicy: (TachoCompliancePolicy) -> Unit,
    loading: Boolean,
    modifier: Modifier,
) {
    SimplePicker(
        "Régimen de revisión",
        TachoCompliancePolicy.entries,
        policy,
        ::regimeLabel,
        onPolicy,
        modifier,
        enabled = !loading,
    )
}

@Composable
private fun FirstDateField(first: String, onFirst: (String) -> Unit, modifier: Modifier) =
    QuoteDateField("Desde", first, onFirst, enabled = true, modifier = modifier)

@Composable
private fun LastDateField(last: String, onLast: (String) -> Unit, modifier: Modifier) =
    QuoteDateField("Hasta", last, onLast, enabled = true, modifier = modifier)

// Sets the range to the last `days` days ending at the upper bound, if one is known.
private fun applyRange(
    range: Pair<LocalDate?, LocalDate?>?,
    days: Long,
    onFirst: (String) -> Unit,
    onLast: (String) -> Unit,
) {
    // A null range or a missing upper bound leaves both fields unchanged. The lower bound is never
    // read.
    val end = range?.second ?: return
    // Subtracting days - 1 keeps both ends inclusive. For days = 7 ending on the 30th, the range
    // runs from the 24th to the 30th, which is seven days.
    onFirst(end.minusDays(days - 1).toString())
    onLast(end.toString())
}

@Composable
private fun RowScope.DaysButtonLabel(days: Long) {
    Text("$days días")
}

@Composable
private fun RowScope.HelpButtonLabel(showHelp: Boolean) {
    Text(if (showHelp) "Ocultar ayuda de actividad" else "Cómo leer esta pantalla")
}
