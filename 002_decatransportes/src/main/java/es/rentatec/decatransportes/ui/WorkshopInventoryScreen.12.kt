/*
 * Shows a modal form for creating or editing a workshop order, holding each field in local Compose
 * state seeded from the given order. Edits stay local until the save button copies them onto the
 * seed and passes the result to onSave, while dismissing discards them. The caller drives the
 * saving flag, the error text and the reload action.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopOrderStatus
import es.rentatec.decatransportes.model.workshopMoney

@Composable
private fun WorkshopOrderDialog(
    seed: WorkshopOrder,
    passengerVehicles: List<PassengerVehicle>,
    saving: Boolean,
    requiresReload: Boolean,
    error: String,
    onReload: () -> Unit,
    onDismiss: () -> Unit,
    onSave: (WorkshopOrder) -> Unit
) {
    // These remember calls take no key, so edited values survive recomposition even if a different
    // seed is passed in; they reset only when the dialog leaves composition.
    var vehicleId by remember { mutableLongStateOf(seed.vehicleId) }
    var title by remember { mutableStateOf(seed.title) }
    var status by remember { mutableStateOf(seed.status) }
    var date by remember { mutableStateOf(seed.date) }
    // Mileage is kept as text so partial or invalid input can be typed, and it is parsed only when
    // saving.
    var mileage by remember { mutableStateOf(seed.mileage.toString()) }
    var labour by remember { mutableStateOf(seed.labour) }
    var notes by remember { mutableStateOf(seed.notes) }
    val effectiveStatus = status

    // On save, mileage must parse with toIntOrNull and labour must give a non-null workshopMoney
    // result, otherwise return@Button ends the click without calling onSave or showing a message;
    // for example mileage "12.5" aborts. The button is enabled only while saving is false and
    // title is non-blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (seed.id == 0L) "Nueva orden" else "Orden ${seed.number}") },
        text = {
            Column(modifier = Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                // The selector receives the current vehicle id as text, and picking a vehicle
                // writes that vehicle's id back into state.
                WorkshopSearchSelector("Vehículo a reparar", vehicleId.toString(), passengerVehicles, labelFor = { "${it.plate} · ${it.internalName}" }) {
                    vehicleId = it.id
                }
                AppTextField("Reparación realizada", title, { title = it }, isError = title.isBlank(), helper = "Obligatorio: describe qué se reparó.")
                // Every WorkshopOrderStatus entry is offered, each shown by its label.
                WorkshopSearchSelector("Estado", status.label, WorkshopOrderStatus.entries, labelFor = { it.label }) { status = it }
                AppDatePickerField("Fecha", date, { date = it })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        AppTextField("Kilometraje en taller", mileage, { mileage = it }, keyboardType = KeyboardType.Number)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        AppTextField("Mano de obra", labour, { labour = it }, keyboardType = KeyboardType.Decimal)
                    }
                }
                AppTextField("Observaciones", notes, { notes = it })
                // The error block appears only for non-blank text and is given onReload so the
                // user can refresh from there.
                if (error.isNotBlank()) WorkshopErrorText(error, onReload)
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onSave(
                        seed.copy(
                            vehicleId = vehicleId,
                            title = title,
                            status = effectiveStatus,
                            date = date,
                            mileage = mileage.toIntOrNull() ?: return@Button,
                            labour = labour.workshopMoney() ?: return@Button,
                            notes = notes
                        )
                    )
                },
                enabled = !saving && title.isNotBlank()
            ) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } }
    )
}
