/*
 * Imports circuit itineraries from JSON files and turns an itinerary or a set of costed legs into
 * the stages of a circuit service. loadItinerary is the shared path: it reads the chosen file on
 * the IO dispatcher and hands the result to either caller, the circuit editor's import field or
 * the Presupuestador's costing block. Both stage builders pass the splitting to
 * CircuitItinerary.create and then number the stages upward from the group value. The costing
 * block edits legs, day closures and km values held in state collections owned by its caller, and
 * every change passes those collections to updateLeg, updateDayClosure or syncKmFromLegs.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.util.CircuitItinerary
import es.rentatec.decatransportes.util.CircuitItineraryFiles
import es.rentatec.decatransportes.util.CircuitLegPlan
import es.rentatec.decatransportes.util.ImportedCircuitItinerary
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Opens the file dialog and reads an itinerary file; null when cancelled, the reason in onError. */
private fun loadItinerary(scope: CoroutineScope, onError: (String) -> Unit, onLoaded: (ImportedCircuitItinerary) -> Unit) {
    // Runs on the caller's scope; a null read calls neither callback, so the caller's current
    // state stays as it was.
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { CircuitItineraryFiles.chooseAndRead() } }
            .onSuccess { loaded -> loaded?.let(onLoaded) }
            .onFailure { onError(it.message ?: "No se pudo cargar el itinerario.") }
    }
}

/**
 * The circuit editor's itinerary import: a «rentatec-circuit-itinerary» JSON file whose days become
 * the new circuit's stages when it is saved (itineraryCircuitStages).
 */
@Composable
internal fun CircuitItineraryImportField(imported: ImportedCircuitItinerary?, onImported: (ImportedCircuitItinerary?) -> Unit) {
    val scope = rememberCoroutineScope()
    // An empty text means no error; it is cleared at the start of each load.
    var error by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton({ error = ""; loadItinerary(scope, { error = it }) { onImported(it) } }) { Text("Cargar itinerario JSON") }
        if (imported != null) {
            // The count shown is the number of days the file holds, each becoming one stage.
            Text("${imported.name} · ${imported.startDate} a ${imported.endDate} · ${imported.services.size} jornadas", fontSize = 13.sp, modifier = Modifier.weight(1f))
            // Passing null removes the import, leaving the editor with no itinerary.
            TextButton({ onImported(null) }) { Text("Quitar") }
        }
    }
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
}

/**
 * The stages of a new circuit from an imported itinerary: the editor's client, vehicle, drivers
 * and price over the file's days (CircuitItinerary.create), the file's common notes before each
 * day's own; stored unconfirmed, like newCircuitStages.
 */
internal fun itineraryCircuitStages(base: PassengerService, imported: ImportedCircuitItinerary, group: Long): List<PassengerService> {
    // A confirmed base becomes planned so the new stages start unconfirmed; any other status is
    // kept.
    val template = base.copy(
        status = if (base.status == PassengerServiceStatus.CONFIRMED) PassengerServiceStatus.PLANNED else base.status,
        notes = listOf(base.notes.trim(), imported.driverNotes).filter { it.isNotBlank() }.joinToString("\n"),
    )
    // Stage ids follow the group value: with group 5000, three stages get 5001, 5002 and 5003.
    return CircuitItinerary.create(template, imported.services, group, imported.name, imported.startDate, imported.endDate)
        .mapIndexed { index, stage -> stage.copy(id = group + index + 1) }
}

/**
 * The stages of a costed circuit (the Presupuestador's «Crear ficha»): the legs, with their km and
 * whether they carry passengers, are joined a day each (CircuitItinerary.fromDrafts) and the
 * quote's price and costs shared out by km (CircuitItinerary.create).
 */
internal fun costingCircuitStages(template: PassengerService, legs: List<LegUi>, name: String, group: Long): List<PassengerService> {
    val days = CircuitItinerary.fromDrafts(template, legs.map {
        // Text fields are trimmed; km and seconds go through as calculated on each leg.
        CircuitLegPlan(it.date.trim(), it.startTime.trim(), it.endTime.trim(), it.origin.trim(), it.destination.trim(), it.loaded, it.km, it.seconds)
    })
    // No existing services are passed, so the range comes from the days built from the legs alone.
    val (from, to) = CircuitItinerary.range(emptyList(), days)
    return CircuitItinerary.create(template, days, group, name, from, to).mapIndexed { index, stage -> stage.copy(id = group + index + 1) }
}

/**
 * The Presupuestador's circuit block: legs typed or loaded from an itinerary file, how each day
 * closes (back to the base/hotel loaded or empty, staying or finishing), and the route km of every
 * leg and return (calculateCostingRoutes), which go into values "km" and "empty".
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CircuitItineraryCosting(
    legs: SnapshotStateList<LegUi>,
    dayClosures: SnapshotStateMap<String, DayCloseUi>,
    base: MutableState<String>,
    name: MutableState<String>,
    values: SnapshotStateMap<String, String>,
    routeError: MutableState<String>,
    enabled: Boolean,
) {
    // The scope lives with this block, so a load still running is cancelled if the block leaves
    // composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Itinerario y kilómetros", fontWeight = FontWeight.SemiBold)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PremiumTextField(name.value, { name.value = it }, "Nombre del circuito", Modifier.weight(1f))
            OutlinedButton({
                routeError.value = ""
                // A load replaces the circuit name and clears both legs and day closures before
                // rebuilding them from the file.
                loadItinerary(scope, { routeError.value = it }) { loaded ->
                    name.value = loaded.name
                    legs.clear()
                    dayClosures.clear()
                    // A day's itinerary («A → B → C») gives a leg between each two stops, so the km follow the stops.
                    loaded.services.forEach { day ->
                        val stops = day.intermediateStops.split(Regex("\\s*(?:→|->|·|[\\r\\n]+)\\s*")).filter { it.isNotBlank() }
                        (stops.takeIf { it.size >= 2 } ?: listOf(day.origin, day.destination)).zipWithNext().forEach { (from, to) ->
                            legs += LegUi(legs.size + 1L, day.date, day.startTime, day.endTime, from, to)
                        }
                    }
                    // Called once after all legs are added, not per leg.
                    syncKmFromLegs(legs, dayClosures, values)
                }
            }, enabled = enabled) { Text("Cargar itinerario JSON") }
        }
        legs.forEach { leg ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Every field edit also resets km, seconds, calculated and error, so a changed leg
                // never keeps the distance of its old route.
                fun edit(change: (LegUi) -> LegUi) = updateLeg(legs, dayClosures, values, leg.uid) {
                    change(it).copy(km = 0.0, seconds = 0L, calculated = false, error = "")
                }
                ServiceDateField(leg.date, { v -> edit { it.copy(date = v) } }, "Fecha", Modifier.weight(1f))
                PremiumTextField(leg.origin, { v -> edit { it.copy(origin = v) } }, "Origen", Modifier.weight(1.5f))
                PremiumTextField(leg.destination, { v -> edit { it.copy(destination = v) } }, "Destino", Modifier.weight(1.5f))
                Checkbox(leg.loaded, { v -> edit { it.copy(loaded = v) } })
                Text("Con viajeros", fontSize = 12.sp)
                // Shows the km with one decimal once calculated, otherwise the leg's error text,
                // which may be empty.
                Text(
                    if (leg.calculated) "${"%.1f".format(leg.km)} km" else leg.error,
                    fontSize = 12.sp, modifier = Modifier.weight(1f),
                    color = if (leg.error.isNotBlank()) MaterialTheme.colorScheme.error else textMuted,
                )
                // The km values are re-synced after each removal.
                TextButton({ legs.remove(leg); syncKmFromLegs(legs, dayClosures, values) }, enabled = enabled) { Text("Quitar") }
            }
        }
        TextButton({
            // A new uid is the largest uid plus one, so uids stay distinct after removals; the
            // date repeats the last leg's or today's ISO date.
            legs += LegUi((legs.maxOfOrNull { it.uid } ?: 0L) + 1L, legs.lastOrNull()?.date ?: LocalDate.now().toString())
        }, enabled = enabled) { Text("Añadir trayecto") }
        PremiumTextField(base.value, { base.value = it }, "Base o hotel")
        // One closure row per distinct date, in the order the dates first appear in the legs; a
        // date with no entry shows a default DayCloseUi.
        legs.map { it.date }.distinct().forEach { day ->
            val close = dayClosures[day] ?: DayCloseUi()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
                Text(day, fontSize = 12.sp)
                // Choosing a mode also resets the closure's km, seconds, calculated flag and
                // error, so its return distance is worked out again.
                listOf("return_loaded" to "Vuelta con viajeros", "return_empty" to "Vuelta en vacío", "stay" to "Pernocta", "finish" to "Fin").forEach { (mode, label) ->
                    FilterChip(
                        selected = close.mode == mode,
                        onClick = { updateDayClosure(dayClosures, legs, values, day) { it.copy(mode = mode, km = 0.0, seconds = 0L, calculated = false, error = "") } },
                        label = { Text(label, fontSize = 12.sp) },
                    )
                }
                // The return km shows only for the two return modes once calculated; stay and
                // finish have none.
                if (close.calculated && close.mode.startsWith("return")) Text("Vuelta: ${"%.1f".format(close.km)} km", fontSize = 12.sp, color = textMuted)
                if (close.error.isNotBlank()) Text(close.error, fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
