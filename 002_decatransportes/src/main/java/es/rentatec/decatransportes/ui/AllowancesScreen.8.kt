package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val DietasInk = Color(0xFF14283F)
private val DietasMuted = Color(0xFF5D6F82)

// Summary row of the company allowances list: team label and number of requests.
@Composable
private fun AllowancesCompanySummaryRow(data: AllowanceSnapshot) {
    // SpaceBetween pins the label to the start and the count to the end; Top alignment keeps both
    // aligned to the first line if either text wraps.
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text("Todo el equipo", color = DietasInk, fontWeight = FontWeight.SemiBold)
        // Singular "solicitud" only for exactly one entry; zero and larger counts read as plural,
        // e.g. "0 solicitudes", "3 solicitudes".
        Text(
            "${data.entries.size} ${if (data.entries.size == 1) "solicitud" else "solicitudes"}",
            color = DietasMuted, style = MaterialTheme.typography.bodySmall,
        )
    }
}
