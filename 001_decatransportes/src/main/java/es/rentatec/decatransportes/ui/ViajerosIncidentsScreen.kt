/*
 * Lists the company's passenger incidents with status and severity filters, and lets the user
 * create, edit or delete them through dialogs. The incidents live in the shared opsData state.
 * Which incident is being edited or deleted lives in the local editing and deleting states, and a
 * dialog opens just by setting one of them to non-null. saveIncident and removeIncident run in a
 * coroutine and receive the shared states they update. The editor can also be opened from outside
 * through incidentRetrySeed, and it enables confirming only once title, date and cost pass its
 * checks.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.IncidentSeverity
import es.rentatec.decatransportes.model.IncidentStatus
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.OperationsHubEngine
import kotlinx.coroutines.launch

@Composable
internal fun ViajerosIncidentsScreen(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
    drivers: MutableState<List<DriverAccess>>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    incidentRetrySeed: MutableState<PassengerIncident?>,
    onSync: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val editing = remember { mutableStateOf<PassengerIncident?>(null) }
    val deleting = remember { mutableStateOf<PassengerIncident?>(null) }
    // A null filter lets every value pass, which is why both pickers offer null as their first
    // entry.
    val statusFilter = remember { mutableStateOf<IncidentStatus?>(null) }
    val severityFilter = remember { mutableStateOf<IncidentSeverity?>(null) }
    // A failed save, or an incident opened from the search, comes back as the seed of the editor.
    LaunchedEffect(incidentRetrySeed.value) {
        // Clearing the seed relaunches this effect with null, where let does nothing, so each seed
        // opens the editor only once.
        incidentRetrySeed.value?.let { editing.value = it; incidentRetrySeed.value = null }
    }
    val data = opsData.value
    val items = data.incidents.filter {
        (statusFilter.value == null || it.status == statusFilter.value) &&
            (severityFilter.value == null || it.severity == severityFilter.value)
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Any status other than RESOLVED counts as open. Both counts use all incidents and ignore
        // the filters.
        PageHeader("Incidencias", "${data.incidents.count { it.status != IncidentStatus.RESOLVED }} abiertas · ${data.incidents.size} en total") {
            TextButton(onClick = onSync, enabled = !busy.value) { Text("Sincronizar") }
            // The editor treats an incident with id 0 and no server id as new.
            Button(onClick = { editing.value = PassengerIncident(id = 0) }, enabled = !busy.value) { Text("Nueva incidencia") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SimplePicker("Estado", listOf<IncidentStatus?>(null) + IncidentStatus.entries, statusFilter.value, { it?.label ?: "Todos" }, { statusFilter.value = it }, Modifier.width(200.dp), compact = true, fallbackLabel = "Todos")
            SimplePicker("Gravedad", listOf<IncidentSeverity?>(null) + IncidentSeverity.entries, severityFilter.value, { it?.label ?: "Todas" }, { severityFilter.value = it }, Modifier.width(200.dp), compact = true, fallbackLabel = "Todas")
        }
        if (items.isEmpty()) {
            ErpEmptyState("Sin incidencias", "No hay incidencias con estos filtros.")
        } else BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // Rows get the wide layout once the available width reaches 900dp.
            val row = PassengerIncidentItem(items, data, drivers.value, editing, maxWidth >= 900.dp, deleting)
            LazyColumn(Modifier.fillMaxSize()) {
                items(items.size, key = { items[it].id }) { row(this, it) }
            }
        }
    }
    // The dialog is closed before the save is launched, so the editor is gone while the save runs.
    // A failed save can still reopen it through the retry seed.
    editing.value?.let { seed ->
        IncidentEditorDialog(seed, data, busy.value, onDismiss = { editing.value = null }) { edited ->
            editing.value = null
            scope.launch { saveIncident(edited, busy, opsData, drivers, api, token, company, message, error, incidentRetrySeed) }
        }
    }
    // The delete prompt closes as soon as Borrar is pressed. The removal then runs in the screen's
    // scope, given both the incident and its id.
    deleting.value?.let { incident ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("Borrar incidencia") },
            text = { Text("Se borrará «${incident.title.ifBlank { "Incidencia #${incident.id}" }}» en el servidor y en la lista.") },
            confirmButton = {
                TextButton(enabled = !busy.value, onClick = {
                    deleting.value = null
                    scope.launch { removeIncident(busy, api, token, company, incident, incident.id, opsData, message, error) }
                }) { Text("Borrar") }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancelar") } },
        )
    }
}

/**
 * Edits a working copy of the seed incident and hands the checked copy to onSave. Nothing outside
 * the dialog changes until then.
 */
@Composable
private fun IncidentEditorDialog(
    seed: PassengerIncident,
    data: PassengerOpsData,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (PassengerIncident) -> Unit,
) {
    // Keyed on the seed, so a different seed resets both the draft and the cost text.
    val draft = remember(seed) { mutableStateOf(seed) }
    // A zero cost shows as an empty field rather than as "0.0".
    val cost = remember(seed) { mutableStateOf(if (seed.cost == 0.0) "" else seed.cost.toString()) }
    val value = draft.value
    // The cost text is trimmed, a comma is taken as the decimal point, and blank means zero. So
    // "12,50" gives 12.5, "" gives 0.0, and "12 €" gives null, which the check below rejects.
    val costValue = cost.value.trim().replace(',', '.').ifBlank { "0" }.toDoubleOrNull()
    // The checks run in order and only the first failure is shown, in place of the subtitle. Any
    // failure also disables confirming.
    val problem = when {
        value.title.isBlank() -> "Indica un título."
        OperationsHubEngine.day(value.date) == null -> "Fecha con formato AAAA-MM-DD."
        costValue == null || costValue < 0.0 -> "El coste debe ser un importe válido."
        else -> null
    }
    PremiumFormDialog(
        title = if (seed.serverId > 0L || seed.id != 0L) "Gestionar incidencia" else "Nueva incidencia",
        subtitle = problem ?: "Se guarda en el servidor y la ven los conductores.",
        confirmEnabled = problem == null && !busy,
        onConfirm = { onSave(value.copy(cost = costValue ?: 0.0)) },
        onDismiss = onDismiss,
    ) {
        // Each field writes a copy of the draft with one property changed; the other properties
        // keep their values.
        OutlinedTextField(value.title, { draft.value = value.copy(title = it) }, Modifier.fillMaxWidth(), label = { Text("Título") }, singleLine = true)
        OutlinedTextField(value.date, { draft.value = value.copy(date = it) }, Modifier.fillMaxWidth(), label = { Text("Fecha") }, singleLine = true)
        // 0L stands for no service and is labelled Sin servicio. Any id not found among the loaded
        // services gets the same label.
        SimplePicker("Servicio", listOf(0L) + data.services.map { it.id }, value.serviceId, { id ->
            data.services.firstOrNull { it.id == id }?.let { "${it.reference.ifBlank { "#${it.id}" }} · ${it.date} · ${it.origin} → ${it.destination}" } ?: "Sin servicio"
        }, { draft.value = value.copy(serviceId = it) }, Modifier.fillMaxWidth())
        OutlinedTextField(value.vehiclePlate, { draft.value = value.copy(vehiclePlate = it) }, Modifier.fillMaxWidth(), label = { Text("Autocar (si no es el del servicio)") }, singleLine = true)
        OutlinedTextField(value.description, { draft.value = value.copy(description = it) }, Modifier.fillMaxWidth(), label = { Text("Descripción") }, minLines = 2)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SimplePicker("Gravedad", IncidentSeverity.entries, value.severity, { it.label }, { draft.value = value.copy(severity = it) }, Modifier.weight(1f))
            SimplePicker("Estado", IncidentStatus.entries, value.status, { it.label }, { draft.value = value.copy(status = it) }, Modifier.weight(1f))
        }
        // The cost field edits only its own text. The number reaches the incident only on saving,
        // through costValue.
        OutlinedTextField(cost.value, { cost.value = it }, Modifier.fillMaxWidth(), label = { Text("Coste (€)") }, singleLine = true)
        OutlinedTextField(value.resolution, { draft.value = value.copy(resolution = it) }, Modifier.fillMaxWidth(), label = { Text("Seguimiento y resolución") }, minLines = 2)
    }
}
