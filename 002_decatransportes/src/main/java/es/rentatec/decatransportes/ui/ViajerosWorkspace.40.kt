/*
 * These helpers read and write MutableState holders that the calling form owns, so each callback
 * changes shared form state directly and the composables only render it. Choosing a saved
 * contractor fills the name, tax ID and search text together, and hand edits to name or tax ID
 * clear that choice. The Canarias toggle picks which time zone gives today's date. The vehicle
 * picker copies the chosen plate into the registration field.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.util.SavedContractor
import es.rentatec.decatransportes.util.SavedVehicle
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

// Helpers for the new-trip form: client selection, field change callbacks,
// canarias date handling, the close button and the saved-vehicle section.

private fun useSavedClient(
    client: SavedContractor,
    selectedContractor: MutableState<SavedContractor?>,
    contratante: MutableState<String>,
    cif: MutableState<String>,
    clientSearch: MutableState<String>,
    clientSearchActive: MutableState<Boolean>
) {
    selectedContractor.value = client
    contratante.value = client.name
    cif.value = client.taxId
    // The search text joins name and tax ID with " · " only when the tax ID is not blank, so a
    // client with an empty tax ID shows just the name.
    clientSearch.value = if (client.taxId.isBlank()) client.name else "${client.name} · ${client.taxId}"
    // Search is marked inactive once a client has been chosen.
    clientSearchActive.value = false
}

@Composable
private fun RowScope.savedClientButtonContent(client: SavedContractor) {
    // weight(1f) gives the name column the leftover row width, which keeps the "Usar" label at the
    // end.
    Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
        Text(client.name, color = BrandInk, fontWeight = FontWeight.Bold)
        // Blank tax ID or address is dropped before joining, so a client with only an address
        // shows just that, and one with neither gets no second line.
        val secondary = listOf(client.taxId, client.address).filter { it.isNotBlank() }.joinToString(" · ")
        if (secondary.isNotBlank()) {
            Text(secondary, color = TextMuted, fontSize = 10.sp, maxLines = 1)
        }
    }
    Text("Usar", color = BrandBlue, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
}

// Typing a contractor by hand drops the link to the saved one
private fun onContratanteChange(
    contratante: MutableState<String>,
    selectedContractor: MutableState<SavedContractor?>,
    s: String
) {
    contratante.value = s
    selectedContractor.value = null
}

private fun onCifChange(
    cif: MutableState<String>,
    selectedContractor: MutableState<SavedContractor?>,
    s: String
) {
    // Locale.ROOT makes the uppercasing independent of the device locale, and, like a name edit,
    // this clears the saved contractor.
    cif.value = s.uppercase(Locale.ROOT)
    selectedContractor.value = null
}

private fun onOrigenChange(origen: MutableState<String>, s: String) {
    origen.value = s
}

private fun onDestinoChange(destino: MutableState<String>, s: String) {
    destino.value = s
}

/**
 * Option pairs hold the stored value first and the shown label second.
 */
private fun tipoOptionLabel(option: Pair<String, String>): String = option.second

private fun onTipoSelected(tipo: MutableState<String>, option: Pair<String, String>) {
    tipo.value = option.first
}

private fun onDetalleChange(detalle: MutableState<String>, s: String) {
    detalle.value = s
}

private fun onParadasChange(paradas: MutableState<String>, s: String) {
    paradas.value = s
}

private fun onReasonChange(reason: MutableState<String>, s: String) {
    reason.value = s
}

private fun onCanariasToggle(
    canariasLocked: Boolean,
    revision: DecaDocument?,
    draft: DecaDocument?,
    canariasEnabled: MutableState<Boolean>,
    fecha: MutableState<String>,
    checked: Boolean
) {
    // While locked, the toggle changes neither the flag nor the date.
    if (!canariasLocked) {
        val oldDefault = LocalDate.now(if (canariasEnabled.value) ZoneId.of("Atlantic/Canary") else ZoneId.systemDefault()).toString()
        val newDefault = LocalDate.now(if (checked) ZoneId.of("Atlantic/Canary") else ZoneId.systemDefault()).toString()
        // Only a new form whose date is still today's default follows the time zone change
        if (revision == null && draft == null && fecha.value == oldDefault) {
            fecha.value = newDefault
        }
        canariasEnabled.value = checked
    }
}

private fun onCanariasChange(canarias: MutableState<CanariasDetails?>, details: CanariasDetails) {
    canarias.value = details
}

@Composable
private fun closeFormButton(onCloseForm: (() -> Unit)?, busy: Boolean) {
    if (onCloseForm != null) {
        // No button is drawn when there is no close callback, and it is disabled while busy.
        OutlinedButton(onCloseForm, Modifier.heightIn(min = 44.dp), enabled = !busy) {
            Text("Cerrar")
        }
    }
}

@Composable
private fun ColumnScope.rapidoSection(
    savedVehicles: List<SavedVehicle>,
    selectedVehicle: MutableState<SavedVehicle?>,
    matricula: MutableState<String>
) {
    FormSectionHeader("RÁPIDO", "Rellenado inteligente", "Reutiliza datos habituales de la empresa y reduce errores de escritura.")
    Spacer(Modifier.height(14.dp))
    // The picker labels each vehicle by its plate. A choice sets both the selected vehicle and the
    // registration text.
    SimplePicker("Vehículo guardado", savedVehicles, selectedVehicle.value, { it.plate }, { vehicle ->
        selectedVehicle.value = vehicle
        matricula.value = vehicle.plate
    }, Modifier.fillMaxWidth())
}
