/*
 * Renders one school-route trip as a card inside a column. It shows a row of badges for date, leg
 * and state, then the time range, origin and destination, driver, coach, an override note and any
 * issue text. Status, times, places and assignment come from the raw JSON object, while date, leg
 * and issue come from the occurrence model. Pressing "Asignar" writes this occurrence into the
 * shared assigning state, so whatever observes that state can react to the chosen trip.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.SchoolOccurrence
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.SchoolOccurrenceCard(
    j: JSONObject,
    occurrence: SchoolOccurrence,
    assigning: MutableState<SchoolOccurrence?>,
    writable: Boolean,
    pending: JSONObject?,
    busy: MutableState<Boolean>
) {
    val status = j.optString("status")
    // "planned" is checked first and any other known status gets its Spanish label, while an
    // unrecognised value such as "delayed" is shown exactly as received.
    val stateLabel = if (status == "planned") "Pendiente de asignar" else when (status) {
        "confirmed" -> "Asignado"
        "cancelled" -> "Cancelado"
        "in_progress" -> "En curso"
        "completed" -> "Finalizado"
        else -> j.optString("status")
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        SchoolRouteBadge(schoolDisplayDate(occurrence.date))
        // Only a leg of "return" reads "Vuelta", so any other value, including a missing one,
        // falls back to "Ida".
        SchoolRouteBadge(
            if (occurrence.leg == "return") "Vuelta" else "Ida"
        )
        // Highlighted when the trip has an issue or is still unassigned
        SchoolRouteBadge(
            stateLabel,
            occurrence.issue.isNotBlank() || j.optString(
                "status"
            ) == "planned"
        )
    }
    Text(
        j.optString("start_time") + "–" + j.optString(
            "end_time"
        ),
        color = brandBlue,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
    Text(
        j.optString("origin") + " → " + j.optString(
            "destination"
        ),
        fontWeight = FontWeight.SemiBold
    )
    // A blank or missing driver name shows the same placeholder as an unassigned trip, and the
    // plate below follows the same rule.
    var driver = j.optString("driver_name")
    if (driver.isBlank()) driver = "Pendiente de asignar"
    Text("Conductor: " + driver)
    var plate = j.optString("vehicle_plate")
    if (plate.isBlank()) plate = "Pendiente de asignar"
    Text("Autocar: " + plate)
    // optBoolean yields false when the key is absent, so the note appears only when the server
    // marks this trip as overridden.
    if (j.optBoolean("overridden")) {
        Text(
            "Asignación específica para este trayecto",
            color = textMuted,
            fontSize = 12.sp
        )
    }
    if (occurrence.issue.isNotBlank()) {
        Text(
            occurrence.issue,
            color = MaterialTheme.colorScheme.error
        )
    }
    // Keying remember on both the state holder and the occurrence rebuilds the click lambda only
    // when one of them changes.
    val assign = remember(assigning, occurrence) { { assigning.value = occurrence } }
    // Trips already running or finished can no longer be reassigned
    val enabled =
        writable && !busy.value && pending == null
            && !setOf("in_progress", "completed").contains(j.optString("status"))
    // The button needs all four conditions at once, so a confirmed trip stays disabled while a
    // pending change exists or another request is busy.
    TextButton(
        onClick = assign,
        enabled = enabled
    ) {
        Text("Asignar")
    }
}
