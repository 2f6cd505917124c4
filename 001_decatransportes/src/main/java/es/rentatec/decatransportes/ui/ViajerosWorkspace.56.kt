/*
 * Lays out the origin and destination fields of the new-trip form and holds small handlers that
 * overwrite caller-owned Compose state. The route fields pick a row or a column from the width
 * available. The Canarias switch handler can move a default trip date between time zones before it
 * flips the switch.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.DecaDocument
import java.time.LocalDate
import java.time.ZoneId

// Origin and destination fields of the new-trip form: side by side from 560 dp, stacked below that.
@Composable
private fun BoxWithConstraintsScope.ViajerosRouteFields(
    busy: Boolean,
    origenState: MutableState<String>,
    destinoState: MutableState<String>,
) {
    // maxWidth comes from the enclosing BoxWithConstraints, so the layout changes whenever the
    // available width crosses 560 dp.
    if (maxWidth >= 560.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Equal weights split the row evenly: at 600 dp, each field gets (600 − 12) / 2 = 294
            // dp.
            PremiumTextField(
                origenState.value,
                remember { { value: String -> origenState.value = value } },
                "Origen *",
                modifier = Modifier.weight(1f),
                hint = "Localidad y punto de salida",
                enabled = !busy,
            )
            PremiumTextField(
                destinoState.value,
                remember { { value: String -> destinoState.value = value } },
                "Destino *",
                modifier = Modifier.weight(1f),
                hint = "Localidad y destino final",
                enabled = !busy,
            )
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            PremiumTextField(
                origenState.value,
                remember { { value: String -> origenState.value = value } },
                "Origen *",
                modifier = Modifier.fillMaxWidth(),
                hint = "Localidad y punto de salida",
                enabled = !busy,
            )
            PremiumTextField(
                destinoState.value,
                remember { { value: String -> destinoState.value = value } },
                "Destino *",
                modifier = Modifier.fillMaxWidth(),
                hint = "Localidad y destino final",
                enabled = !busy,
            )
        }
    }
}

// Label shown for a vehicle type option (code to label pair).
private fun tipoOptionLabel(option: Pair<String, String>): String = option.second

/**
 * Stores the option's code, not its label: for ("A", "Autobús") the state becomes "A".
 */
private fun selectTipo(tipoState: MutableState<String>, option: Pair<String, String>) {
    tipoState.value = option.first
}

private fun updateDetalle(detalleState: MutableState<String>, value: String) {
    detalleState.value = value
}

private fun updateParadas(paradasState: MutableState<String>, value: String) {
    paradasState.value = value
}

private fun updateReason(reasonState: MutableState<String>, value: String) {
    reasonState.value = value
}

/**
 * Does nothing while canariasLocked is true, so the switch and the date both keep their values.
 */
private fun onCanariasEnabledChange(
    canariasLocked: Boolean,
    revisionDocument: DecaDocument?,
    draftDocument: DecaDocument?,
    canariasEnabledState: MutableState<Boolean>,
    fechaState: MutableState<String>,
    checked: Boolean,
) {
    if (!canariasLocked) {
        // Dates compare as ISO strings from LocalDate.toString. For example, at 00:30 on the 5th
        // in Europe/Madrid it is 23:30 on the 4th in Atlantic/Canary. Switching on therefore turns
        // a default "…-05" into "…-04".
        val oldToday = LocalDate.now(if (canariasEnabledState.value) ZoneId.of("Atlantic/Canary") else ZoneId.systemDefault()).toString()
        val newToday = LocalDate.now(if (checked) ZoneId.of("Atlantic/Canary") else ZoneId.systemDefault()).toString()
        // A new trip whose date is still today's default follows the switch to the other time zone.
        if (revisionDocument == null && draftDocument == null && fechaState.value == oldToday) fechaState.value = newToday
        // The switch is written last, because oldToday must read the zone chosen before this
        // change.
        canariasEnabledState.value = checked
    }
}

/**
 * Replaces the whole details object rather than merging fields into it.
 */
private fun updateCanariasDetails(canariasState: MutableState<CanariasDetails>, details: CanariasDetails) {
    canariasState.value = details
}
