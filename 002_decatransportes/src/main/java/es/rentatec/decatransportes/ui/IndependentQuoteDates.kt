/*
 * Shows, edits and validates quote dates kept as ISO text, where a blank string means no date.
 * QuoteDateField displays the stored string through quoteDateDisplay and sends back through
 * onChange either an empty string or a day picked in a Material3 dialog. validateQuoteDates parses
 * the three strings with quoteDateParse and throws IllegalArgumentException with a Spanish message
 * on bad text or a reversed range.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale

/**
 * Strict resolving makes impossible days fail instead of being moved to a nearby valid day; output
 * order is day, month, four-digit year.
 */
private val quoteDateFormatter =
    DateTimeFormatter.ofPattern("dd-MM-uuuu", Locale.forLanguageTag("es-ES"))
        .withResolverStyle(ResolverStyle.STRICT)

/**
 * Produces ISO text, so the default goes through LocalDate.parse like any picked date.
 */
fun quoteValidityDefault(today: LocalDate = LocalDate.now()): String =
    today.plusDays(30).toString()

/**
 * Never throws: text that does not parse as ISO shows an error label instead.
 */
fun quoteDateDisplay(iso: String): String =
    if (iso.isBlank()) "Sin fecha" else runCatching {
        LocalDate.parse(iso).format(quoteDateFormatter)
    }.getOrDefault("Fecha no válida")

fun validateQuoteDates(departure: String, returning: String, validity: String) {
    val start = quoteDateParse(departure, "salida")
    val end = quoteDateParse(returning, "regreso")
    // Validity is parsed only to reject malformed text; it is not compared with the other dates.
    quoteDateParse(validity, "validez")
    // Any blank date skips the order check, and a return on the departure day passes.
    require(start == null || end == null || !end.isBefore(start)) {
        "La fecha de regreso no puede ser anterior a la salida."
    }
}

private fun quoteDateParse(value: String, label: String): LocalDate? =
    if (value.isBlank()) {
        null
    } else {
        // The parse error is replaced by a message naming the field.
        runCatching { LocalDate.parse(value) }.getOrElse {
            throw IllegalArgumentException("Revisa la fecha de $label.")
        }
    }

@Composable
fun QuoteDateField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    var open by remember { mutableStateOf(false) }
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        OutlinedButton({ open = true }, Modifier.fillMaxWidth(), enabled) {
            Text(quoteDateDisplay(value))
        }
        // Clearing sends the empty string, which every function here treats as no date.
        if (value.isNotBlank()) TextButton({ onChange("") }, enabled = enabled) { Text("Quitar fecha") }
    }
    if (open) {
        // Keyed on value, so the dialog opens on the stored day; blank or unparsable text falls
        // back to today.
        val initial = remember(value) {
            runCatching { LocalDate.parse(value) }.getOrDefault(LocalDate.now())
        }
        val state = rememberDatePickerState(
            initialSelectedDateMillis = initial.toEpochDay() * 86_400_000L
        )
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(
                    {
                        state.selectedDateMillis?.let {
                            // floorDiv keeps times before 1970 on the right day: -1 ms gives day
                            // -1, where plain division would give 0.
                            onChange(LocalDate.ofEpochDay(Math.floorDiv(it, 86_400_000L)).toString())
                        }
                        open = false
                    },
                    enabled = state.selectedDateMillis != null
                ) { Text("Aceptar") }
            },
            dismissButton = { TextButton({ open = false }) { Text("Cancelar") } }
        ) { DatePicker(state = state, showModeToggle = false) }
    }
}
