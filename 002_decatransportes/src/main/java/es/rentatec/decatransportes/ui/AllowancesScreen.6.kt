package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

private val Muted = Color(0xFF5D6F82)

@Composable
private fun SettingsToggleLabel(showSettings: Boolean) {
    Text(if (showSettings) "Cerrar configuración" else "Configuración")
}

@Composable
private fun StatusRow(snapshot: AllowanceSnapshot, showSettings: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The Int overload is a percentage, so 50 rounds each end by half the height, giving a
        // pill.
        Surface(
            color = if (snapshot.enabled) Color(0xFFE6F5EE) else Color(0xFFF1F3F5),
            shape = RoundedCornerShape(50)
        ) {
            Text(
                if (snapshot.enabled) "Dietas activadas" else "Dietas desactivadas",
                color = if (snapshot.enabled) Color(0xFF087553) else Muted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
        // Disabled allowances: offer a shortcut that opens the settings panel
        if (!snapshot.enabled) {
            // This only ever opens the panel; closing it is left to whatever else holds
            // showSettings.
            TextButton(onClick = { showSettings.value = true }) { Text("Configurar por primera vez") }
        }
    }
}

// The pending concept is stored as a JSON string and sent as the update payload
private fun saveConceptAndUpdate(pendingConcept: String, updateAllowances: (JSONObject, String) -> Unit) {
    // JSONObject throws JSONException when pendingConcept is not a valid JSON object, so malformed
    // text never reaches updateAllowances and no confirmation message is passed on.
    updateAllowances(JSONObject(pendingConcept), "Concepto guardado.")
}
