package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.util.SavedVehicle

// Favorites section body: the vehicle editor followed by the list of saved vehicles, each with a delete button.
@Composable
internal fun ColumnScope.viajerosFavoritesContent(
    vehicles: List<SavedVehicle>,
    onSaveVehicle: (String, String) -> Unit,
    vehicleName: MutableState<String>,
    vehiclePlate: MutableState<String>,
    onDeleteVehicle: (SavedVehicle) -> Unit
) {
    Text("Vehículos de Viajeros", fontWeight = FontWeight.ExtraBold)
    Text("Asigna a cada matrícula un nombre o número interno para localizarla rápido.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(12.dp))
    // The editor is called inside BoxWithConstraints so it can read the width available to this
    // section.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        viajerosVehicleEditor(onSaveVehicle, vehicleName, vehiclePlate)
    }
    Spacer(Modifier.height(14.dp))
    // This hint shows only for an empty list; the loop below then draws nothing.
    if (vehicles.isEmpty()) Text("Todavía no hay vehículos guardados.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Each row draws its divider first, so the first row is set off from the editor and there is
    // no divider after the last.
    vehicles.forEach { v ->
        HorizontalDivider()
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text all spare width, keeping the delete button at the row's
            // end.
            Column(Modifier.weight(1f)) {
                // A blank name falls back to "Vehículo".
                Text(v.name.ifBlank { "Vehículo" }, fontWeight = FontWeight.SemiBold)
                Text(v.plate, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Only reports the vehicle; the row disappears only when the caller passes a list
            // without it.
            TextButton({ onDeleteVehicle(v) }) { Text("Quitar") }
        }
    }
}
