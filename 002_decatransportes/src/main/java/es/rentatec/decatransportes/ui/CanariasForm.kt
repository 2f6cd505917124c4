/*
 * Renders the Canary Islands section of a service form, which a checkbox switches on or off; when
 * on, text, date and time inputs edit a CanariasDetails value. The form keeps no state of its own:
 * every edit calls onChange with a copy of data that has one field replaced, so the caller must
 * store that value and pass it back as data. Times are "HH:mm" strings assembled by
 * CanariasTimePicker from separate hour and minute SimplePicker choices. Some questions appear
 * only after earlier answers, and CanariasChoiceDialog offers a separate standard-or-Canarias
 * choice before continuing.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.CanariasDetails
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Splits an "HH:mm" string into two pickers and rebuilds the string on each choice; any value that
 * is not strictly two-digit 00–23 and 00–59, including an empty one, shows both pickers with no
 * selection.
 */
@Composable
fun CanariasTimePicker(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    val hours = remember { (0..23).map { it.toString().padStart(2, '0') } }
    val minutes = remember { (0..59).map { it.toString().padStart(2, '0') } }
    // Requires two-digit fields: "07:45" passes, while "7:45", "24:00" and "23:60" fail.
    val valid = Regex("^(?:[01][0-9]|2[0-3]):[0-5][0-9]$").matches(value)
    // The fixed offsets 0..2 and 3..5 depend on the regex having already guaranteed a
    // five-character string with the colon at index 2.
    val hour = if (valid) value.substring(0, 2) else null
    val minute = if (valid) value.substring(3, 5) else null
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {

        // Picking an hour while no valid minute exists defaults the minutes to "00", so choosing
        // "14" on an empty value emits "14:00".
        SimplePicker(
            "$label · hora",
            hours,
            hour,
            { it },
            { selected -> onChange("$selected:${minute ?: "00"}") },
            Modifier.weight(1f),
            enabled,
            "Hora"
        )
        // Minutes stay disabled until an hour is known, and the callback drops the choice if hour
        // is null, so a minute alone never produces a value.
        SimplePicker(
            "$label · minutos",
            minutes,
            minute,
            { it },
            { selected -> hour?.let { onChange("$it:$selected") } },
            Modifier.weight(1f),
            enabled && hour != null,
            "Minutos"
        )
    }
}

/**
 * enabled shows the detail fields, locked disables only the section toggle, busy disables every
 * input, and error is shown under the fields only while the section is enabled.
 */
@Composable
fun CanariasForm(
    enabled: Boolean,
    locked: Boolean,
    busy: Boolean,
    data: CanariasDetails,
    onEnabledChange: (Boolean) -> Unit,
    onChange: (CanariasDetails) -> Unit,
    error: String?,
    serviceDate: String = ""
) {
    SectionCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The toggle depends on both busy and locked, while the inputs below depend on busy
            // alone.
            Checkbox(enabled, onEnabledChange, Modifier.semantics { contentDescription = "Servicio en Canarias" }, enabled=!busy && !locked)
            Column(Modifier.weight(1f)) {
                Text("Servicio en Canarias", color = BrandNavy, fontWeight = FontWeight.SemiBold)
                Text("Añade los datos de la hoja de ruta de Canarias.", color = TextMuted, fontSize = 12.sp)
            }
        }
        // Shown whether or not the section is enabled, as long as locked is true.
        if (locked) Text("La rectificación conserva los datos de Canarias de la hoja anterior.", color = TextMuted, fontSize = 12.sp)
        if (enabled) {
            Spacer(Modifier.height(12.dp))
            Text(
                "Todas las horas se indican en hora local de Canarias. Si el contrato se firmó en otra zona, convierte su fecha y hora.",
                color = TextMuted,
                fontSize = 12.sp
            )
            // serviceDate is parsed as an ISO yyyy-MM-dd date and shown as dd-MM-yyyy; the empty
            // default or any unparsable text makes runCatching yield null, which hides the note.
            val shownServiceDate = runCatching { LocalDate.parse(serviceDate).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) }.getOrNull()
            if (shownServiceDate != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "Fecha de inicio del servicio: $shownServiceDate. La fecha se cambia en «Fecha del servicio», más arriba.",
                    color = BrandNavy,
                    fontSize = 12.sp
                )
            }

            Spacer(Modifier.height(12.dp))
            // Like every input below, this passes its new text straight into a copy of data; no
            // trimming or validation happens here.
            PremiumTextField(
                data.contractPlace,
                { onChange(data.copy(contractPlace = it)) },
                "Lugar de celebración del contrato *",
                Modifier.fillMaxWidth(),
                enabled = !busy
            )
            Spacer(Modifier.height(12.dp))
            QuoteDateField(
                "Fecha del contrato *",
                data.contractDate,
                { onChange(data.copy(contractDate = it)) },
                !busy,
                Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            // The time pickers get no Modifier and fall back to the default, which still fills the
            // width inside CanariasTimePicker.
            CanariasTimePicker(
                "Contrato",
                data.contractTime,
                { onChange(data.copy(contractTime = it)) },
                !busy
            )
            Spacer(Modifier.height(12.dp))
            CanariasTimePicker(
                "Inicio del servicio",
                data.startTime,
                { onChange(data.copy(startTime = it)) },
                !busy
            )
            Spacer(Modifier.height(12.dp))
            QuoteDateField(
                "Fecha de finalización *",
                data.endDate,
                { onChange(data.copy(endDate = it)) },
                !busy,
                Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(12.dp))
            CanariasTimePicker(
                "Finalización",
                data.endTime,
                { onChange(data.copy(endTime = it)) },
                !busy
            )
            Spacer(Modifier.height(12.dp))
            PremiumTextField(data.authorization, { onChange(data.copy(authorization = it)) }, "Identificación de la autorización de transporte *", Modifier.fillMaxWidth(), enabled=!busy)
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(data.endFlexible, { onChange(data.copy(endFlexible=it)) }, enabled=!busy)
                Text("El contrato permite expresamente que el cliente determine libremente el destino durante el servicio", Modifier.weight(1f), fontSize=12.sp)
            }
            // The first element of each pair is the code stored in transitKind and the second is
            // the label shown; a transitKind matching no code leaves the picker with nothing
            // selected.
            val kinds = listOf("none" to "No","airport" to "Aeropuerto","port" to "Zona portuaria de embarque o desembarque de pasajeros")
            SimplePicker("¿Origen o destino en aeropuerto o zona portuaria de pasajeros? *", kinds, kinds.firstOrNull {it.first==data.transitKind}, {it.second}, { onChange(data.copy(transitKind=it.first)) }, Modifier.fillMaxWidth(), !busy)
            // The passenger question appears only for "airport" or "port"; switching back to
            // "none" hides it but leaves passengerMode and transitIds unchanged in data.
            if (data.transitKind in setOf("airport","port")) {
                Spacer(Modifier.height(12.dp))
                // Same code-and-label pairing as kinds, with passengerMode matched against the
                // first element.
                val passengerModes = listOf("yes" to "Sí", "no" to "No")
                SimplePicker(
                    "¿Los usuarios son o serán pasajeros del vuelo o buque? *",
                    passengerModes,
                    passengerModes.firstOrNull { it.first == data.passengerMode },
                    { it.second },
                    { onChange(data.copy(passengerMode = it.first)) },
                    Modifier.fillMaxWidth(),
                    !busy
                )
                // Flight or ship identifiers are asked for only when passengerMode is exactly
                // "yes".
                if (data.passengerMode == "yes") {
                    Spacer(Modifier.height(12.dp))
                    PremiumTextField(
                        data.transitIds,
                        { text ->
                            onChange(
                                data.copy(
                                    transitIds = text
                                )
                            )
                        },
                        "Identificación de vuelos o buques *",
                        Modifier.fillMaxWidth(),
                        supportingText = "Indica todos los vuelos o buques de los viajeros.",
                        enabled = !busy
                    )
                }
            }
            // Sits inside the enabled branch, so an error passed while the section is off is not
            // displayed.
            error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = MaterialTheme.colorScheme.error, fontSize=12.sp)
            }
        }
    }
}

/**
 * Asks the user to choose between the standard and the Canarias path; the checkbox only records
 * the choice, and nothing happens until a button is pressed.
 */
@Composable
fun CanariasChoiceDialog(
    title: String,
    explanation: String,
    onStandard: () -> Unit,
    onCanarias: () -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered locally, so the box starts unchecked each time the dialog enters composition and
    // is not reported outward until confirmation.
    var canarias by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                Text(explanation)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        canarias,
                        { canarias = it },
                        Modifier.semantics { contentDescription = "Servicio en Canarias" }
                    )
                    Text("Servicio en Canarias")
                }
            }
        },
        confirmButton = { Button({ if (canarias) onCanarias() else onStandard() }) { Text("Continuar") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancelar") } }
    )
}
