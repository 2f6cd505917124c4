package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.CircuitItineraryFiles
import es.rentatec.decatransportes.util.ImportedCircuitItinerary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The circuit editor's itinerary and costing block: loads an itinerary JSON file, lists its legs,
 * lets each day close at the base/hotel (loaded or empty), staying or finishing, and calculates the
 * route km of every leg and return. onUseItinerary hands the imported circuit to the editor.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CircuitItineraryCosting(onUseItinerary: (ImportedCircuitItinerary) -> Unit, enabled: Boolean = true) {
    val scope = rememberCoroutineScope()
    val imported = remember { mutableStateOf<ImportedCircuitItinerary?>(null) }
    val legs = remember { mutableStateListOf<LegUi>() }
    val dayClosures = remember { mutableStateMapOf<String, DayCloseUi>() }
    val values = remember { mutableStateMapOf<String, String>() }
    val base = remember { mutableStateOf("") }
    val routeMessage = remember { mutableStateOf("") }
    val routeError = remember { mutableStateOf("") }
    val routeBusy = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Itinerario y kilómetros", fontWeight = FontWeight.SemiBold)
        OutlinedButton(onClick = {
            scope.launch {
                routeError.value = ""
                runCatching { withContext(Dispatchers.IO) { CircuitItineraryFiles.chooseAndRead() } }
                    .onSuccess { loaded ->
                        if (loaded == null) return@onSuccess
                        imported.value = loaded
                        legs.clear()
                        dayClosures.clear()
                        values.clear()
                        routeMessage.value = ""
                        loaded.services.forEachIndexed { index, service ->
                            legs += LegUi(index + 1L, service.date, service.startTime, service.endTime, service.origin, service.destination)
                        }
                    }
                    .onFailure { routeError.value = it.message ?: "No se pudo cargar el itinerario." }
            }
        }, enabled = enabled && !routeBusy.value) { Text("Cargar itinerario JSON") }
        imported.value?.let { circuit ->
            Text("${circuit.name} · ${circuit.startDate} a ${circuit.endDate} · ${legs.size} trayectos", fontSize = 13.sp)
            legs.forEach { leg ->
                Text("${leg.date} ${leg.startTime} · ${leg.origin} → ${leg.destination}" +
                    if (leg.calculated) " · ${"%.1f".format(leg.km)} km" else if (leg.error.isNotBlank()) " · ${leg.error}" else "",
                    fontSize = 12.sp, color = if (leg.error.isNotBlank()) MaterialTheme.colorScheme.error else textMuted)
            }
            PremiumTextField(base.value, { base.value = it }, "Base o hotel")
            legs.map { it.date }.distinct().forEach { day ->
                val close = dayClosures[day] ?: DayCloseUi()
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(day, fontSize = 12.sp)
                    listOf("return_loaded" to "Vuelta con viajeros", "return_empty" to "Vuelta en vacío", "stay" to "Pernocta", "finish" to "Fin").forEach { (mode, label) ->
                        FilterChip(selected = close.mode == mode, onClick = { updateDayClosure(dayClosures, legs, values, day) { it.copy(mode = mode, km = 0.0, seconds = 0L, calculated = false, error = "") } }, label = { Text(label, fontSize = 12.sp) })
                    }
                }
            }
            Button(onClick = {
                routeBusy.value = true
                routeError.value = ""
                scope.launch { calculateCostingRoutes(legs, dayClosures, base, values, routeMessage, routeError, routeBusy) }
            }, enabled = enabled && !routeBusy.value) { Text(if (routeBusy.value) "Calculando…" else "Calcular kilómetros") }
            if (values.isNotEmpty()) Text("Con viajeros: ${values["km"]} km · En vacío: ${values["empty"]} km", fontSize = 13.sp)
            if (routeMessage.value.isNotBlank()) Text(routeMessage.value, color = brandNavy, fontSize = 12.sp)
            OutlinedButton(onClick = { onUseItinerary(circuit) }, enabled = enabled) { Text("Usar este itinerario en el circuito") }
        }
        if (routeError.value.isNotBlank()) Text(routeError.value, color = MaterialTheme.colorScheme.error)
    }
}
