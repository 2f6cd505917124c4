package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Vehicle name and plate fields with their save button: a row on wide screens,
// a column on narrow ones. Saving trims both values and clears the fields.
@Composable
private fun BoxWithConstraintsScope.ViajerosFavoritesSection(
    onSaveVehicle: (name: String, plate: String) -> Unit,
    vehicleName: MutableState<String>,
    vehiclePlate: MutableState<String>
) {
    // maxWidth comes from the enclosing BoxWithConstraints, so exactly 720.dp already gets the row
    // layout.
    if (maxWidth >= 720.dp) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both fields take weight 1f, so they split equally whatever width the button leaves
            // after it is measured.
            PremiumTextField(
                value = vehicleName.value,
                onValueChange = { vehicleName.value = it },
                label = "Nombre / número interno",
                placeholder = "Ej. Bus 12",
                modifier = Modifier.weight(1f)
            )
            PremiumTextField(
                value = vehiclePlate.value,
                onValueChange = { vehiclePlate.value = it },
                label = "Matrícula *",
                placeholder = "1234 ABC",
                modifier = Modifier.weight(1f)
            )

            // Enabled only when the plate holds a non-whitespace character, so a whitespace-only
            // plate cannot be saved while the name may stay empty. The callback gets the trimmed
            // values before both fields are reset.
            Button(
                onClick = {
                    onSaveVehicle(vehicleName.value.trim(), vehiclePlate.value.trim())
                    vehicleName.value = ""
                    vehiclePlate.value = ""
                },
                enabled = vehiclePlate.value.isNotBlank(),
                content = { Text("Guardar") }
            )
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            PremiumTextField(
                value = vehicleName.value,
                onValueChange = { vehicleName.value = it },
                label = "Nombre / número interno",
                placeholder = "Ej. Bus 12",
                modifier = Modifier.fillMaxWidth()
            )
            PremiumTextField(
                value = vehiclePlate.value,
                onValueChange = { vehiclePlate.value = it },
                label = "Matrícula *",
                placeholder = "1234 ABC",
                modifier = Modifier.fillMaxWidth()
            )

            // Same save and enable rules as the row's button; a change to one branch must be
            // repeated here.
            Button(
                onClick = {
                    onSaveVehicle(vehicleName.value.trim(), vehiclePlate.value.trim())
                    vehicleName.value = ""
                    vehiclePlate.value = ""
                },
                enabled = vehiclePlate.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Guardar") }
            )
        }
    }
}
