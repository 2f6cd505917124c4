/*
 * Shows seven day columns starting on the Monday of the chosen week. Each column lists
 * DispatchEngine.forDay services with planning warnings and circuit reservation alerts, followed
 * by CircuitReservationsForDay. Choosing a service's circuit stores its trip group id in editing,
 * which opens CircuitReservationDialog for every service of that group. The dialog loads the saved
 * reservation, turns it into editable rows, validates them and saves them; on success, onDone
 * clears editing and reloads. The busy, message and error states are shared with the caller, so
 * the dialog's save shows through them.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.CircuitReservationDetail
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.CircuitReservationEditRow
import es.rentatec.decatransportes.util.CircuitReservationManual
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.DispatchEngine
import es.rentatec.decatransportes.util.ExplicitCircuitReservationAlerts
import es.rentatec.decatransportes.util.PassengerOpsStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The week's services day by day, with the circuits whose crews are away on each day (the
 * occupancy of circuit_occupancy.php). A circuit's «Reservar» opens its reservation editor.
 */
@Composable
internal fun ViajerosCalendarScreen(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    data: PassengerOpsData,
    reservationView: CircuitReservationView?,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    onReload: () -> Unit,
    onOpen: (PassengerService) -> Unit,
) {
    // with(MONDAY) moves to the Monday of the current Monday-based week, and the arrows move in
    // whole weeks from there.
    val weekStart = remember { mutableStateOf(LocalDate.now().with(java.time.DayOfWeek.MONDAY)) }
    // null means no dialog is open; otherwise it holds the trip group being reserved.
    val editing = remember { mutableStateOf<Long?>(null) }
    // A missing reservation view is shown as Loading, both in the header and in the alerts.
    val view = reservationView ?: CircuitReservationView.Loading
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PageHeader("Calendario", when (view) {
            is CircuitReservationView.Loaded -> "${view.snapshot.records.size} circuitos con recursos reservados"
            CircuitReservationView.Loading -> "Cargando la disponibilidad de circuitos…"
            CircuitReservationView.Unavailable -> "Disponibilidad de circuitos no disponible"
        }) {
            TextButton(onClick = { weekStart.value = weekStart.value.minusWeeks(1) }) { Text("‹") }
            TextButton(onClick = { weekStart.value = LocalDate.now().with(java.time.DayOfWeek.MONDAY) }) { Text("Hoy") }
            TextButton(onClick = { weekStart.value = weekStart.value.plusWeeks(1) }) { Text("›") }
            TextButton(onClick = onReload) { Text("Actualizar") }
        }
        // weight(1f) gives the day columns the height left under the header, and each column
        // scrolls on its own.
        Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (0L until 7L).map { weekStart.value.plusDays(it) }.forEach { day ->
                Column(Modifier.weight(1f).fillMaxSize().verticalScroll(rememberScrollState())) {
                    // Day names use the Spanish locale, shown as an abbreviated weekday followed
                    // by day/month.
                    Text(day.format(DateTimeFormatter.ofPattern("EEE d/M", Locale("es", "ES"))), color = brandNavy, fontSize = 13.sp)
                    DispatchEngine.forDay(data, day).forEach { service ->
                        Column(Modifier.fillMaxWidth().clickable { onOpen(service) }.padding(vertical = 4.dp)) {
                            // The cell marks a driver's seventh day in a row (the run counted up to
                            // this day), a taxi, and a clash of its coach or drivers (PassengerOpsStore's rules).
                            val upToDay = data.copy(services = data.services.filter { it.date <= service.date })
                            // Only the seventh-day check uses the services up to this date, while
                            // conflicts look at all services. The trailing () runs the composable
                            // that PassengerServiceRowContent returns.
                            PassengerServiceRowContent(
                                PassengerOpsStore.seventhPlanningDayWarning(upToDay, service) != null, isTaxiService(data, service),
                                PassengerOpsStore.conflicts(data, service).isNotEmpty(), service, null,
                            )()
                            ExplicitCircuitReservationAlerts.forService(view, service).forEach { Text(it, fontSize = 10.sp, color = alertRed) }
                            // Only services with a positive tripGroupId belong to a circuit and
                            // offer the reservation button.
                            if (service.tripGroupId > 0L) TextButton(onClick = { editing.value = service.tripGroupId }) { Text("Reservar circuito", fontSize = 10.sp) }
                        }
                    }
                    CircuitReservationsForDay(data, view, day)
                }
            }
        }
    }
    // Every service of the group is passed as a stage, not only those of the visible week.
    editing.value?.let { groupId ->
        CircuitReservationDialog(api, token, companyId, data.services.filter { it.tripGroupId == groupId }, busy, message, error,
            onDone = { editing.value = null; onReload() }, onDismiss = { editing.value = null })
    }
}

/** Reads the circuit's reservation, lets each resource be reserved, and saves it. */
@Composable
private fun CircuitReservationDialog(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    stages: List<PassengerService>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val detail = remember { mutableStateOf<CircuitReservationDetail?>(null) }
    val rows = remember { mutableStateOf<List<CircuitReservationEditRow>>(emptyList()) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Keyed on the first stage's group id. With no stages the effect returns early, detail stays
    // null, and confirm stays disabled.
    androidx.compose.runtime.LaunchedEffect(stages.firstOrNull()?.tripGroupId) {
        val groupId = stages.firstOrNull()?.tripGroupId ?: return@LaunchedEffect
        // When there is no saved reservation, the rows are built from the stages with an empty
        // segment list.
        runCatching { withContext(Dispatchers.IO) { api.circuitReservation(token, companyId, groupId) } }
            .onSuccess { detail.value = it; rows.value = CircuitReservationManual.rows(stages, it.reservation?.segments.orEmpty()) }
            .onFailure { problem.value = it.message ?: "No se pudo leer la reserva." }
    }
    // The subtitle shows the load or validation problem first, then the saved status, and
    // otherwise says the circuit's hours are proposed.
    PremiumFormDialog(
        title = "Reserva de recursos del circuito",
        subtitle = problem.value ?: (detail.value?.reservation?.let { "Reserva ${it.status}" } ?: "Sin reserva guardada: se proponen las horas del circuito."),
        confirmEnabled = detail.value != null && !busy.value,
        onDismiss = onDismiss,
        onConfirm = {
            val current = detail.value ?: return@PremiumFormDialog
            val segments = runCatching { CircuitReservationManual.validate(stages, rows.value) }
                .getOrElse { problem.value = it.message; return@PremiumFormDialog }
            scope.launch {
                // onDone runs before busy is cleared, so the caller's reload starts while the flag
                // is still set.
                busy.value = true
                runCatching { withContext(Dispatchers.IO) { api.saveCircuitReservation(token, current, segments) } }
                    .onSuccess { showMessage(message, error, "Reserva del circuito guardada."); onDone() }
                    .onFailure { problem.value = it.message ?: "No se pudo guardar la reserva." }
                busy.value = false
            }
        },
    ) {
        // Every edit replaces the whole row list, which onConfirm then validates against the
        // stages.
        CircuitReservationFields(rows.value, busy.value) { rows.value = it }
    }
}
