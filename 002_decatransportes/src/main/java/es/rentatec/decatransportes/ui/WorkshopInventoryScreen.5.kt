package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.workshopMoney
import es.rentatec.decatransportes.model.workshopTextWithin
import java.time.LocalDate

// Order dialog: keeps the editable form values in remembered state, works out
// whether the order can be submitted, and passes the form to the dialog.
@Composable
fun WorkshopOrderDialog(
    seed: WorkshopOrder,
    vehicles: List<PassengerVehicle>,
    locked: Boolean,
    saving: Boolean,
    requiresReload: Boolean,
    error: String?,
    onReload: () -> Unit,
    onDismiss: () -> Unit,
    onSave: (WorkshopOrder) -> Unit,
) {
    // All form state is keyed on the order id only: a new id resets every field, but a changed
    // seed with the same id keeps the user's edits.
    val id = seed.id
    val vehicleId = androidx.compose.runtime.remember(id) { mutableLongStateOf(seed.vehicleId) }
    val title = androidx.compose.runtime.remember(id) { mutableStateOf(seed.title) }
    val status = androidx.compose.runtime.remember(id) { mutableStateOf(seed.status) }
    val date = androidx.compose.runtime.remember(id) { mutableStateOf(seed.plannedDate) }
    // The odometer is held as text so partial or empty input can be typed, and it is checked only
    // when computing validity.
    val mileage = androidx.compose.runtime.remember(id) { mutableStateOf(seed.odometerKm.toString()) }
    val labour = androidx.compose.runtime.remember(id) { mutableStateOf(seed.labourCost) }
    val notes = androidx.compose.runtime.remember(id) { mutableStateOf(seed.notes) }
    val selected = vehicles.firstOrNull { it.id == vehicleId.longValue }
    // An existing order may keep a vehicle that is no longer in the list,
    // as long as the vehicle has not been changed.
    val unchangedArchivedVehicle = id > 0L &&
        vehicleId.longValue > 0L &&
        vehicleId.longValue == seed.vehicleId
    // A seed whose status is terminal keeps that status, so whatever is picked in the status field
    // is ignored on save and in validation.
    val effectiveStatus = if (seed.status.terminal) seed.status else status.value
    // The date may be blank or an ISO date such as 2024-03-15. Mileage must be a whole number from
    // 0 to 1,000,000,000, so blank or "12.5" fails. Labour must parse through workshopMoney.
    val valid = (selected != null || unchangedArchivedVehicle) &&
        title.value.trim().isNotBlank() &&
        workshopTextWithin(title.value.trim(), 180) &&
        (date.value.isBlank() || runCatching { LocalDate.parse(date.value) }.isSuccess) &&
        mileage.value.toIntOrNull()?.let { it in 0..1_000_000_000 } == true &&
        workshopMoney(labour.value) != null &&
        workshopTextWithin(notes.value, 2000)
    PremiumFormDialog(
        heading = if (seed.id == 0L) "Añadir orden" else "Editar orden",
        description = "Vinculada a la ficha real del autocar. Su estado no modifica automáticamente la disponibilidad ni el kilometraje de la flota.",
        eyebrow = "Taller · Órdenes",
        submitLabel = if (locked && !saving) "Reintentar envío" else "Guardar orden",
        submitEnabled = !saving && !requiresReload && valid,
        onSubmit = remember(onSave, seed, vehicleId, title, effectiveStatus, date, mileage, labour, notes) {
            {
                // The raw field strings are passed on, with the pinned status rather than the
                // edited one.
                saveOrder(
                    seed = seed,
                    vehicleId = vehicleId.longValue,
                    title = title.value,
                    status = effectiveStatus,
                    plannedDate = date.value,
                    odometer = mileage.value,
                    labour = labour.value,
                    notes = notes.value,
                    onSave = onSave,
                )
            }
        },
        onDismiss = onDismiss,
    ) {
        formContent(
            seed = seed,
            selected = selected,
            unchangedArchivedVehicle = unchangedArchivedVehicle,
            vehicles = vehicles,
            vehicleId = vehicleId,
            title = title,
            status = status,
            effectiveStatus = effectiveStatus,
            date = date,
            labour = labour,
            mileage = mileage,
            notes = notes,
            valid = valid,
            locked = locked,
            saving = saving,
            requiresReload = requiresReload,
            error = error,
            onReload = onReload,
        )
    }
}
