/*
 * Shows the departures of one chosen day, each checked by DispatchEngine for what it still lacks,
 * plus the coaches and drivers free within a typed time slot. The day comes from a one-shot seed
 * in dispatchSeedDay, or else from the current date. The arrow buttons, the Hoy button and the
 * date field all write the same day state, so every list below is recomputed from that state on
 * the next composition. Exporting the day plan runs off the main thread and reports its result
 * through the shared message and error states.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.DispatchEngine
import es.rentatec.decatransportes.util.OperationsHubEngine
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The day's departures with what each still lacks, the resources free in a time slot, and the
 * printable day plan. A row opens the service in the services screen.
 */
@Composable
internal fun ViajerosDispatchScreen(
    company: CompanyAccess,
    data: PassengerOpsData,
    drivers: List<DriverAccess>,
    dispatchSeedDay: MutableState<LocalDate?>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    onEdit: (PassengerService) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The hub's «Preparar salidas» hands its selected day over once.
    val day = remember { mutableStateOf(dispatchSeedDay.value ?: LocalDate.now()) }
    // This runs during composition, not in an effect, so a seed that arrives while the screen is
    // shown still moves the day. Clearing the seed at once keeps later recompositions from pulling
    // the day back to it.
    dispatchSeedDay.value?.let { day.value = it; dispatchSeedDay.value = null }
    // Keyed on the day, so the buttons rewrite the field. While the typed text doesn't parse, the
    // day keeps its value and the half-typed text stays as it is.
    val dayText = remember(day.value) { mutableStateOf(day.value.toString()) }
    val onlyPending = remember { mutableStateOf(false) }
    val slotStart = remember { mutableStateOf("08:00") }
    val slotEnd = remember { mutableStateOf("14:00") }
    // Nothing here is remembered: the day's services and their issues are recomputed on every
    // composition. Issues are looked up by service id, so two services sharing an id would share
    // one entry.
    val services = DispatchEngine.forDay(data, day.value)
    val issues = services.associate { it.id to DispatchEngine.issues(data, drivers, it) }
    // orEmpty treats a service with no entry in the map as having no issues, so the pending view
    // hides it.
    val items = if (onlyPending.value) services.filter { issues[it.id].orEmpty().isNotEmpty() } else services
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The prepared count covers all the day's services, not only the ones the pending filter
        // shows. A service counts as prepared when its issue list is empty, so 5 departures with 2
        // flagged read "5 salidas · 3 preparadas".
        PageHeader(
            "Torre de operaciones",
            "${day.value.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))} · ${services.size} salidas · ${services.count { issues[it.id].orEmpty().isEmpty() }} preparadas",
        ) {
            Button(onClick = {
                scope.launch {
                    // runCatching turns any failure of the export into the error message, with a
                    // fixed text when the exception has none. On success the message shows the
                    // path of the returned file.
                    runCatching { withContext(Dispatchers.IO) { DispatchEngine.exportDay(data, drivers, day.value, company.legalName) } }
                        .onSuccess { showMessage(message, error, "Plan diario guardado en ${it.absolutePath}.") }
                        .onFailure { showMessage(message, error, it.message ?: "No se pudo guardar el plan diario.", true) }
                }
            }) { Text("Plan diario") }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { day.value = day.value.minusDays(1) }) { Text("‹ Anterior") }
            TextButton(onClick = { day.value = LocalDate.now() }) { Text("Hoy") }
            TextButton(onClick = { day.value = day.value.plusDays(1) }) { Text("Siguiente ›") }
            OutlinedTextField(dayText.value, { text ->
                dayText.value = text
                // The day moves only when the text parses. isError re-checks the same parse, so an
                // unparseable entry stays flagged until it is corrected.
                OperationsHubEngine.day(text)?.let { day.value = it }
            }, Modifier.width(150.dp), label = { Text("Fecha") }, singleLine = true, isError = OperationsHubEngine.day(dayText.value) == null)
            Checkbox(onlyPending.value, { onlyPending.value = it })
            Text("Solo pendientes")
        }
        SectionCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Disponibilidad", color = brandNavy)
                // The slot bounds are kept as raw text and passed unchecked to DispatchEngine on
                // each composition.
                OutlinedTextField(slotStart.value, { slotStart.value = it }, Modifier.width(110.dp), label = { Text("Desde") }, singleLine = true)
                OutlinedTextField(slotEnd.value, { slotEnd.value = it }, Modifier.width(110.dp), label = { Text("Hasta") }, singleLine = true)
            }
            val vehicles = DispatchEngine.eligibleVehicles(data, day.value, slotStart.value, slotEnd.value)
            val freeDrivers = DispatchEngine.eligibleDrivers(data, drivers, day.value, slotStart.value, slotEnd.value)
            Text("Autocares libres: ${vehicles.joinToString(", ") { it.plate }.ifBlank { "ninguno" }}", color = textMuted)
            // A driver with a blank name is listed by its membership id, so every free driver gets
            // a label.
            Text("Conductores libres: ${freeDrivers.joinToString(", ") { it.driverName.ifBlank { "#${it.membershipId}" } }.ifBlank { "ninguno" }}", color = textMuted)
        }
        if (items.isEmpty()) {
            ErpEmptyState("Sin salidas", if (onlyPending.value) "Todo preparado para este día." else "No hay servicios para este día.")
        } else {
            val row = DispatchScreenItemContent(items, issues, onEdit, day)
            LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Compose requires keys that are unique within a LazyColumn, so service ids must
                // not repeat in the day's list.
                items(items.size, key = { items[it].id }) { row(this, it) }
            }
        }
    }
}
