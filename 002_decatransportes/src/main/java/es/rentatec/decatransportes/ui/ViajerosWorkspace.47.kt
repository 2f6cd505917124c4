/*
 * Shows a form for a vehicle's name and plate, laid out as a row when there is room and as a
 * column otherwise. Both texts live in MutableState objects owned by the caller, so typed text
 * survives recomposition and a switch between the two layouts. Saving passes both values, trimmed,
 * to onSaveVehicle and then empties both fields.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * These helpers go straight to the state's value, so reading one during composition makes this
 * composable recompose whenever that text changes.
 */
private fun readVehicleName(vehicleName: MutableState<String>): String = vehicleName.value
private fun writeVehicleName(vehicleName: MutableState<String>, value: String) { vehicleName.value = value }

private fun readVehiclePlate(vehiclePlate: MutableState<String>): String = vehiclePlate.value
private fun writeVehiclePlate(vehiclePlate: MutableState<String>, value: String) { vehiclePlate.value = value }

/**
 * Must run inside a BoxWithConstraints, because the layout choice reads maxWidth from that scope.
 */
@Composable
private fun BoxWithConstraintsScope.ViajerosFavoritesContent(
    onSaveVehicle: (String, String) -> Unit,
    vehicleName: MutableState<String>,
    vehiclePlate: MutableState<String>,
) {
    // Fila solo si cabe; si no, los campos y el botón van en columna.
    val compactFavoriteForm = maxWidth < 720.dp
    if (!compactFavoriteForm) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both fields take weight 1f, so they split equally whatever width the button leaves
            // in the row.
            PremiumTextField(
                value = readVehicleName(vehicleName),
                onValueChange = {
                    writeVehicleName(vehicleName, it)
                },
                label = "Nombre / número interno",
                modifier = Modifier.weight(1f),
                placeholder = "Ej. Bus 12",
            )
            PremiumTextField(
                value = readVehiclePlate(vehiclePlate),
                onValueChange = {
                    writeVehiclePlate(vehiclePlate, it)
                },
                label = "Matrícula *",
                modifier = Modifier.weight(1f),
                placeholder = "1234 ABC",
            )
            // The callback runs before the fields are cleared, so it gets the typed values. For
            // example, "  Bus 12 " and " 1234 ABC" arrive as "Bus 12" and "1234 ABC", and then
            // both fields become empty. Only the plate gates the button: a plate of only spaces
            // keeps it disabled, while an empty name can still be saved as "".
            Button(
                onClick = {
                    onSaveVehicle(readVehicleName(vehicleName).trim(), readVehiclePlate(vehiclePlate).trim())
                    writeVehicleName(vehicleName, "")
                    writeVehiclePlate(vehiclePlate, "")
                },
                enabled = readVehiclePlate(vehiclePlate).isNotBlank(),
            ) { }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PremiumTextField(
                value = readVehicleName(vehicleName),
                onValueChange = {
                    writeVehicleName(vehicleName, it)
                },
                label = "Nombre / número interno",
                modifier = Modifier.fillMaxWidth(),
                placeholder = "Ej. Bus 12",
            )
            PremiumTextField(
                value = readVehiclePlate(vehiclePlate),
                onValueChange = {
                    writeVehiclePlate(vehiclePlate, it)
                },
                label = "Matrícula *",
                modifier = Modifier.fillMaxWidth(),
                placeholder = "1234 ABC",
            )
            // This is the same enable rule as in the row layout, held in a local value; both
            // layouts must keep the same rule.
            val plateBlank = readVehiclePlate(vehiclePlate).isBlank()
            Button(
                onClick = {
                    onSaveVehicle(readVehicleName(vehicleName).trim(), readVehiclePlate(vehiclePlate).trim())
                    writeVehicleName(vehicleName, "")
                    writeVehiclePlate(vehiclePlate, "")
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = plateBlank.not(),
            ) { }
        }
    }
}
