/*
 * Renders the passenger report filters as stateless controls. Every current value comes in as a
 * parameter and every change goes back out through its callback, so the caller owns the filter
 * state and must recompose with the new values. Client, vehicle and driver selections travel as
 * string keys, looked up in their choice lists only to show what is selected.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.util.PassengerReportChoice
import es.rentatec.decatransportes.util.PassengerReportKind
import es.rentatec.decatransportes.util.PassengerReportScope

// Filter controls of the passenger reports dashboard: the date range, service state,
// activity type, and client, vehicle and driver pickers, laid out in a flow row.
@Composable
private fun FlowRowScope.ReportFilters(
    from: String,
    until: String,
    analysis: PassengerReportScope,
    kind: PassengerReportKind,
    clients: List<PassengerReportChoice>,
    clientKey: String,
    vehicles: List<PassengerReportChoice>,
    vehicleKey: String,
    drivers: List<PassengerReportChoice>,
    driverKey: String,
    onFrom: (String) -> Unit,
    onUntil: (String) -> Unit,
    onAnalysis: (PassengerReportScope) -> Unit,
    onKind: (PassengerReportKind) -> Unit,
    onClient: (String) -> Unit,
    onVehicle: (String) -> Unit,
    onDriver: (String) -> Unit
) {
    // Each entry nests as (label to value) to callback, so the first destructuring yields the
    // label/value pair and the callback. The Desde field is laid out before Hasta.
    listOf(
        "Desde" to from to onFrom,
        "Hasta" to until to onUntil
    ).forEach { (labelFlow, onChange) ->
        val (label, value) = labelFlow
        // The max bound and the fixed width both come to 230 dp, the same width as the pickers
        // below.
        ServiceDateField(
            value = value,
            onValueChange = onChange,
            label = label,
            modifier = Modifier.widthIn(max = 230.dp).width(230.dp)
        )
    }
    // Options follow the enum's declaration order, and the selection is the enum value itself
    // rather than a key.
    SimplePicker(
        label = "Estado del servicio",
        options = PassengerReportScope.values().toList(),
        selected = analysis,
        optionLabel = { it.label },
        onSelected = onAnalysis,
        modifier = Modifier.width(230.dp)
    )
    SimplePicker(
        label = "Tipo de actividad",
        options = PassengerReportKind.values().toList(),
        selected = kind,
        optionLabel = { it.label },
        onSelected = onKind,
        modifier = Modifier.width(230.dp)
    )
    // The first choice whose key equals clientKey is shown. An unmatched key or an empty list
    // passes null. Picking a choice hands back only its key.
    SimplePicker(
        label = "Cliente",
        options = clients,
        selected = clients.firstOrNull { it.key == clientKey },
        optionLabel = { it.label },
        onSelected = { onClient(it.key) },
        modifier = Modifier.width(230.dp)
    )
    // Vehicle and driver use the same key lookup and key-only callback as the client picker.
    SimplePicker(
        label = "Vehículo",
        options = vehicles,
        selected = vehicles.firstOrNull { it.key == vehicleKey },
        optionLabel = { it.label },
        onSelected = { onVehicle(it.key) },
        modifier = Modifier.width(230.dp)
    )
    SimplePicker(
        label = "Conductor",
        options = drivers,
        selected = drivers.firstOrNull { it.key == driverKey },
        optionLabel = { it.label },
        onSelected = { onDriver(it.key) },
        modifier = Modifier.width(230.dp)
    )
}
