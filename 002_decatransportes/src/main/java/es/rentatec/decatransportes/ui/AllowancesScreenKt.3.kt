package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val DietasInk = Color(0xFF14283F)
private val DietasMuted = Color(0xFF5D6F82)

// Form body for creating or editing a company allowance concept: name, price, unit and activation.
@Composable
private fun AllowancesCompanyScreenContent(
    showHelp: MutableState<Boolean>,
    original: AllowanceConcept?,
    name: MutableState<String>,
    cents: Long?,
    price: MutableState<String>,
    unit: MutableState<String>,
    active: MutableState<Boolean>,
) {
            // The height cap with vertical scrolling keeps the form within 450 dp when the help
            // text is expanded.
            Column(
                modifier = Modifier
                    .heightIn(max = 450.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Configura el importe que aplica tu empresa. Los registros anteriores conservan el precio con el que se enviaron.")
                TextButton(onClick = { showHelp.value = !showHelp.value }) {
                    Text(if (showHelp.value) "Ocultar ayuda" else "Qué es cada concepto")
                }
                if (showHelp.value) {
                    Text(
                        "Desayuno, almuerzo y cena tienen importes independientes. Pernocta es un concepto por noche fuera y nocturnidad por trabajo nocturno. Elige importe fijo o por hora según las condiciones de tu empresa. Si conservas un concepto antiguo como Media dieta, su precio es propio: no se calcula como la mitad de otro.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Presets appear only when creating. When editing, an existing concept keeps its
                // name unless typed over.
                if (original == null) {
                    Text("Elige una opción habitual o escribe otro nombre:")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each preset sets the unit as well as the name. Nocturnidad picks "hour"
                        // and the meal and overnight presets pick "day", so a preset overrides any
                        // chip chosen earlier.
                        OutlinedButton({ name.value = "Desayuno"; unit.value = "day" }, { Text("Desayuno") })
                        OutlinedButton({ name.value = "Almuerzo"; unit.value = "day" }, { Text("Almuerzo") })
                        OutlinedButton({ name.value = "Cena"; unit.value = "day" }, { Text("Cena") })
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton({ name.value = "Pernocta"; unit.value = "day" }, { Text("Pernocta") })
                        OutlinedButton({ name.value = "Nocturnidad"; unit.value = "hour" }, { Text("Nocturnidad") })
                    }
                }
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("Concepto nuevo") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = price.value,
                    onValueChange = { price.value = it },
                    label = { Text(if (unit.value == "hour") "Precio por hora" else "Precio") },
                    isError = price.value.isNotEmpty() && cents == null,
                    singleLine = true,
                )
                // The unit must be exactly "day" or "hour". Any other value selects neither chip
                // and is treated as a fixed amount wherever the code checks for "hour".
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    FilterChip(unit.value == "day", { unit.value = "day" }, { Text("Importe fijo") })
                    FilterChip(unit.value == "hour", { unit.value = "hour" }, { Text("Por hora") })
                }
                // A blank or whitespace-only name falls back to a placeholder, so the sentence
                // never shows empty quotes.
                Text(
                    if (unit.value == "hour") {
                        "El conductor indicará el tiempo; el importe se calcula con esta tarifa por hora."
                    } else {
                        "Una selección de «${name.value.trim().ifBlank { "este concepto" }}» cuenta como 1 y tiene el importe indicado."
                    },
                    color = DietasMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The worked example appears only once the price gives cents. With a 12.50 price,
                // an hourly concept would read "Ejemplo: 1 hora = " followed by
                // allowanceMoney(1250).
                if (cents != null) {
                    val example = if (unit.value == "hour") {
                        "Ejemplo: 1 hora = ${allowanceMoney(cents)}"
                    } else {
                        "1 × ${name.value.trim().ifBlank { "concepto" }} = ${allowanceMoney(cents)}"
                    }
                    Text(example, color = DietasInk, fontWeight = FontWeight.SemiBold)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(active.value, { active.value = it })
                    Text(
                        "Activado: el conductor puede solicitarlo",
                        modifier = Modifier.weight(1f),
                    )
                }
                // Unticking only hides the concept from new driver requests; the concept itself is
                // kept.
                if (!active.value) {
                    Text(
                        "Se conserva para la empresa, pero no aparece al crear una solicitud del conductor.",
                        color = DietasMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
}
