package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopOrderStatus

// Body of the workshop order dialog's form: the vehicle, title, status, date, mileage, labour and
// notes fields, plus the messages about the order and its validity.
@Composable
private fun ColumnScope.WorkshopOrderDialogContent(
    error: String,
    requiresReload: Boolean,
    onReload: () -> Unit,
    saving: Boolean,
    seed: WorkshopOrder,
    selected: PassengerVehicle?,
    unchangedArchivedVehicle: Boolean,
    locked: Boolean,
    vehicles: List<PassengerVehicle>,
    vehicleIdState: MutableLongState,
    titleState: MutableState<String>,
    statusState: MutableState<WorkshopOrderStatus>,
    effectiveStatus: WorkshopOrderStatus,
    dateState: MutableState<String>,
    notesState: MutableState<String>,
    mileageState: MutableState<String>,
    labourState: MutableState<String>,
    valid: Boolean,
) {
    WorkshopFormMessage(error, requiresReload, onReload, saving)
    // Only orders that already exist (id above zero) show this line of the server's stored values;
    // a new order shows nothing.
    if (seed.id > 0L) {
        Text(
            "Servidor · ${seed.vehiclePlate} · ${seed.title} · ${seed.status.label} · ${seed.labourCost} €",
            color = textMuted,
            fontSize = 11.sp,
        )
    }
    // The order's vehicle is not among the pickable vehicles, but its id and plate still come from
    // the seed, so the link is shown as kept.
    if (selected == null && unchangedArchivedVehicle) {
        Text(
            "Autocar archivado · #${seed.vehicleId} · ${seed.vehiclePlate}. La orden conserva su vínculo original.",
            color = textMuted,
            fontSize = 12.sp,
        )
    }
    // A locked form or a terminal status turns the vehicle into plain text. The seed plate fills
    // in when no listed vehicle matches.
    if (locked || seed.status.terminal) {
        Text("Autocar · ${selected?.plate ?: seed.vehiclePlate}")
    } else {
        // Clearing the picker stores 0L as the vehicle id.
        SimplePicker(
            label = "Autocar *",
            entries = vehicles,
            selected = selected,
            labelFor = ::passengerVehicleTitle,
            onSelected = {
                vehicleIdState.longValue = it?.id ?: 0L
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    Spacer(Modifier.height(8.dp))
    // Text fields follow only `locked`; a terminal status freezes just the two pickers.
    PremiumTextField(
        value = titleState.value,
        onValueChange = {
            titleState.value = it
        },
        label = "Trabajo *",
        enabled = !locked,
    )
    Spacer(Modifier.height(8.dp))
    // The read-only branch shows `effectiveStatus`, which need not equal `statusState`.
    if (locked || seed.status.terminal) {
        Text("Estado · ${effectiveStatus.label}")
    } else {
        SimplePicker(
            label = "Estado",
            entries = WorkshopOrderStatus.entries,
            selected = statusState.value,
            labelFor = { it.label },
            onSelected = { statusState.value = it },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    Spacer(Modifier.height(8.dp))
    QuoteDateField(
        label = "Fecha prevista",
        value = dateState.value,
        onValueChange = {
            dateState.value = it
        },
        enabled = !locked,
    )
    Text(
        "Puede quedar vacía si todavía no está programada.",
        color = textMuted,
        fontSize = 12.sp,
    )
    Spacer(Modifier.height(8.dp))
    // Both fields take weight 1f, so mileage and labour split the row equally.
    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        PremiumTextField(
            value = mileageState.value,
            onValueChange = {
                mileageState.value = it
            },
            label = "Kilometraje",
            modifier = Modifier.weight(1f),
            enabled = !locked,
        )
        PremiumTextField(
            value = labourState.value,
            onValueChange = {
                labourState.value = it
            },
            label = "Mano de obra (€)",
            modifier = Modifier.weight(1f),
            enabled = !locked,
        )
    }
    Spacer(Modifier.height(8.dp))
    PremiumTextField(
        value = notesState.value,
        onValueChange = { notesState.value = it },
        label = "Observaciones",
        enabled = !locked,
        singleLine = false,
        maxLines = 2,
    )
    // `valid` comes from the caller; this line only reports it.
    if (!valid) {
        Text(
            "Selecciona un autocar y revisa el trabajo, la fecha, los kilómetros y el coste.",
            color = Color(0xFFB42318),
            fontSize = 12.sp,
        )
    }
}
