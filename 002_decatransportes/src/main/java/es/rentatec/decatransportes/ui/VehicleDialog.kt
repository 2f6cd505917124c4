package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.VehicleOpsStatus
import java.time.LocalDate

/**
 * The vehicle form of the fleet and the workshop: a coach or a taxi with its plate, seats, status,
 * expiry dates, kilometres and maintenance. A new vehicle (id 0) takes the data's next id; the
 * plate must be unique in the fleet. onSave gets the finished vehicle.
 */
@Composable
fun VehicleDialog(vehicle: PassengerVehicle, data: PassengerOpsData, onDismiss: () -> Unit, onSave: (PassengerVehicle) -> Unit) {
    var draft by remember(vehicle) { mutableStateOf(vehicle) }
    var seats by remember(vehicle) { mutableStateOf(vehicle.seats.takeIf { it > 0 }?.toString().orEmpty()) }
    var mileage by remember(vehicle) { mutableStateOf(vehicle.mileageKm.takeIf { it > 0 }?.toString().orEmpty()) }
    var maintenanceKm by remember(vehicle) { mutableStateOf(vehicle.nextMaintenanceKm.takeIf { it > 0 }?.toString().orEmpty()) }
    val problem = vehicleFormError(draft, seats, mileage, maintenanceKm, data)
    PremiumFormDialog(
        title = if (vehicle.id > 0L) "Editar vehículo" else "Nuevo vehículo",
        subtitle = "Los vencimientos se escriben como AAAA-MM-DD; los avisos de taller salen de ellos.",
        sectionTitle = "Flota",
        saveLabel = "Guardar vehículo",
        saveEnabled = problem == null,
        onSave = {
            onSave(
                draft.copy(
                    id = vehicle.id.takeIf { it > 0L } ?: data.nextId(),
                    internalName = draft.internalName.trim(),
                    plate = normalizedPlate(draft.plate),
                    seats = seats.trim().toIntOrNull() ?: 0,
                    mileageKm = mileage.trim().toIntOrNull() ?: 0,
                    nextMaintenanceKm = maintenanceKm.trim().toIntOrNull() ?: 0,
                    tachographExpiry = if (draft.isTaxi) "" else draft.tachographExpiry.trim(),
                )
            )
        },
        onDismiss = onDismiss,
    ) {
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("bus" to "Autocar", "taxi" to "Taxi").forEach { (type, label) ->
                FilterChip(draft.vehicleType.equals(type, ignoreCase = true), { draft = draft.copy(vehicleType = type) }, { Text(label) })
            }
        }
        PremiumTextField(draft.internalName, { draft = draft.copy(internalName = it) }, "Nombre / número interno", Modifier.fillMaxWidth(), "Ej. Bus 12")
        PremiumTextField(draft.plate, { draft = draft.copy(plate = it.uppercase()) }, "Matrícula *", Modifier.fillMaxWidth(), "1234 ABC")
        PremiumTextField(draft.makeModel, { draft = draft.copy(makeModel = it) }, "Marca y modelo", Modifier.fillMaxWidth())
        PremiumTextField(seats, { seats = it }, "Plazas", Modifier.fillMaxWidth(), keyboardType = KeyboardType.Number)
        PremiumTextField(draft.euroClass, { draft = draft.copy(euroClass = it) }, "Clase Euro", Modifier.fillMaxWidth(), "Euro VI")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(draft.pmr, { draft = draft.copy(pmr = it) })
            Text("Accesible (PMR)")
            Checkbox(draft.wc, { draft = draft.copy(wc = it) })
            Text("WC")
        }
        SimplePicker("Estado", VehicleOpsStatus.entries, draft.status, { it.label }, { draft = draft.copy(status = it) }, Modifier.fillMaxWidth())
        PremiumTextField(mileage, { mileage = it }, "Kilómetros", Modifier.fillMaxWidth(), keyboardType = KeyboardType.Number)
        ServiceDateField(draft.itvExpiry, { draft = draft.copy(itvExpiry = it) }, "Caducidad ITV", Modifier.fillMaxWidth())
        ServiceDateField(draft.insuranceExpiry, { draft = draft.copy(insuranceExpiry = it) }, "Caducidad del seguro", Modifier.fillMaxWidth())
        if (!draft.isTaxi) ServiceDateField(draft.tachographExpiry, { draft = draft.copy(tachographExpiry = it) }, "Revisión del tacógrafo", Modifier.fillMaxWidth())
        ServiceDateField(draft.nextMaintenanceDate, { draft = draft.copy(nextMaintenanceDate = it) }, "Próximo mantenimiento", Modifier.fillMaxWidth())
        PremiumTextField(maintenanceKm, { maintenanceKm = it }, "Próximo mantenimiento (km)", Modifier.fillMaxWidth(), keyboardType = KeyboardType.Number)
        PremiumTextField(draft.notes, { draft = draft.copy(notes = it) }, "Notas", Modifier.fillMaxWidth(), singleLine = false)
    }
}

// Plates compare without spaces or dashes and in upper case: "1234-abc" and "1234 ABC" are one plate.
internal fun normalizedPlate(plate: String): String = plate.trim().uppercase().replace(Regex("\\s+"), " ")

private fun plateKey(plate: String): String = plate.uppercase().filter { it.isLetterOrDigit() }

/** The first reason the vehicle form can't be saved, or null when it can. */
internal fun vehicleFormError(draft: PassengerVehicle, seats: String, mileage: String, maintenanceKm: String, data: PassengerOpsData): String? {
    val dates = listOf(
        "ITV" to draft.itvExpiry,
        "seguro" to draft.insuranceExpiry,
        "tacógrafo" to if (draft.isTaxi) "" else draft.tachographExpiry,
        "mantenimiento" to draft.nextMaintenanceDate,
    )
    return when {
        draft.plate.isBlank() -> "Indica la matrícula."
        data.vehicles.any { it.id != draft.id && plateKey(it.plate) == plateKey(draft.plate) } -> "Ya hay un vehículo con la matrícula ${draft.plate.trim()}."
        listOf(seats, mileage, maintenanceKm).any { it.isNotBlank() && (it.trim().toIntOrNull() ?: -1) < 0 } -> "Plazas y kilómetros deben ser números enteros."
        else -> dates.firstOrNull { (_, value) -> value.isNotBlank() && runCatching { LocalDate.parse(value.trim()) }.isFailure }
            ?.let { (label, value) -> "La fecha de $label ($value) debe ser AAAA-MM-DD." }
    }
}
