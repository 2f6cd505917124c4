/*
 * Recalculates the routes of a multi-day circuit held in Compose snapshot state. It first links
 * each day to the next, then routes every leg that has both ends, then routes each day's return to
 * base/hotel, and finally sets the loaded and empty km totals in the shared values map. Every
 * change to a leg or day closure goes through updateLeg or updateDayClosure, which write the new
 * copy and then re-run syncKmFromLegs. Routing calls run on Dispatchers.IO. A failed call is
 * recorded on its item instead of being thrown, except for cancellation.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.StadiaRoutingClient
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun calculateCostingRoutes(
    legs: SnapshotStateList<LegUi>,
    dayClosures: SnapshotStateMap<String, DayCloseUi>,
    circuitBaseState: MutableState<String>,
    values: SnapshotStateMap<String, String>,
    routeMessageState: MutableState<String>,
    routeErrorState: MutableState<String>,
    routeBusyState: MutableState<Boolean>,
) {
    // Counts failed legs, days with no final destination or no base, and failed return routes; any
    // nonzero count suppresses the success message.
    var rutasMarcadasConError = 0

    // Enlace automático por fechas: si el día siguiente empieza sin origen, se rellena con la parada final
    // (modo "stay") o con la base/hotel (modos de vuelta).
    val diasOrden = legs.map { it.date }.distinct()
    // The last day is dropped because it has no following day to feed.
    diasOrden.dropLast(1).forEachIndexed { index, day ->
        val siguiente = diasOrden.getOrNull(index + 1) ?: return@forEachIndexed
        val cierre = dayClosures[day] ?: DayCloseUi()
        val ultima = legs.lastOrNull { it.date == day }
        val destinoFinal = ultima?.destination?.trim().orEmpty()
        val propuesta = when (cierre.mode) {
            "stay" -> destinoFinal
            "return_empty", "return_loaded" -> resolvedBase(dayClosures, circuitBaseState, day)
            else -> ""
        }
        val primeraSiguiente = legs.firstOrNull { it.date == siguiente }
        // The proposal only fills a blank origin, so an origin the user typed is kept; km and
        // calculated are reset so the leg is routed again below.
        if (propuesta.isNotBlank() && primeraSiguiente?.origin?.isBlank() == true) {
            updateLeg(legs, dayClosures, values, primeraSiguiente.uid) {
                it.copy(origin = propuesta, km = 0.0, seconds = 0L, calculated = false, error = "")
            }
        }
        // In "stay" mode the stop also becomes the next day's base/hotel, unless that day already
        // has its own override.
        if (cierre.mode == "stay" && propuesta.isNotBlank()) {
            val sig = dayClosures[siguiente] ?: DayCloseUi()
            if (sig.baseOverride.isBlank()) {
                updateDayClosure(dayClosures, legs, values, siguiente) {
                    it.copy(baseOverride = propuesta, km = 0.0, seconds = 0L, calculated = false, error = "")
                }
            }
        }
    }

    // Legs missing either end are neither routed nor counted, and their stored values are left
    // untouched.
    val legsToCalculate = legs.filter { it.origin.isNotBlank() && it.destination.isNotBlank() }
    legsToCalculate.forEach { leg ->
        runCatching {
            // Only the outbound half of the round trip is used.
            withContext(Dispatchers.IO) { calculateLegRoute(leg) }
        }.onSuccess { result ->
            updateLeg(legs, dayClosures, values, leg.uid) {
                it.copy(km = result.outbound.km, seconds = result.outbound.seconds, calculated = true, error = "")
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            rutasMarcadasConError++
            updateLeg(legs, dayClosures, values, leg.uid) {
                it.copy(km = 0.0, seconds = 0L, calculated = false, error = error.message ?: "No calculado")
            }
        }
    }

    var retornosAutomaticosProcesados = 0
    diasOrden.forEach { day ->
        val cierre = dayClosures[day] ?: DayCloseUi()
        // "stay" and "finish" days have no return trip; they are marked calculated with 0 km, so
        // they add nothing to the totals.
        if (cierre.mode in setOf("stay", "finish")) {
            updateDayClosure(dayClosures, legs, values, day) {
                it.copy(km = 0.0, seconds = 0L, calculated = true, error = "")
            }
            return@forEach
        }

        // Unlike the linking step above, this uses the last leg of the day that has a non-blank
        // destination.
        val destinoFinal = legs.lastOrNull { it.date == day && it.destination.isNotBlank() }?.destination?.trim().orEmpty()
        val base = resolvedBase(dayClosures, circuitBaseState, day)
        if (destinoFinal.isBlank()) {
            updateDayClosure(dayClosures, legs, values, day) {
                it.copy(km = 0.0, seconds = 0L, calculated = false, error = "Falta el destino final de la jornada.")
            }
            rutasMarcadasConError++
            return@forEach
        }
        if (base.isBlank()) {
            updateDayClosure(dayClosures, legs, values, day) {
                it.copy(km = 0.0, seconds = 0L, calculated = false, error = "Indica la base/hotel para calcular la vuelta.")
            }
            rutasMarcadasConError++
            return@forEach
        }
        // A final stop that matches the base, ignoring case, needs no routing call and is not
        // counted as an automatic return.
        if (destinoFinal.equals(base, ignoreCase = true)) {
            updateDayClosure(dayClosures, legs, values, day) {
                it.copy(km = 0.0, seconds = 0L, calculated = true, error = "")
            }
            return@forEach
        }

        retornosAutomaticosProcesados++
        runCatching {
            withContext(Dispatchers.IO) { calculateReturnRoute(destinoFinal, base) }
        }.onSuccess { route ->
            updateDayClosure(dayClosures, legs, values, day) {
                it.copy(km = route.outbound.km, seconds = route.outbound.seconds, calculated = true, error = "")
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            rutasMarcadasConError++
            updateDayClosure(dayClosures, legs, values, day) {
                it.copy(km = 0.0, seconds = 0L, calculated = false, error = error.message ?: "No se pudo calcular la vuelta a base/hotel.")
            }
        }
    }

    syncKmFromLegs(legs, dayClosures, values)
    // Returns that were attempted count as effective trips: 3 routed legs plus 2 attempted returns
    // gives 5.
    val totalEfectivo = legsToCalculate.size + retornosAutomaticosProcesados
    val message = if (legsToCalculate.isNotEmpty() && rutasMarcadasConError == 0) {
        "Circuito calculado · ${totalEfectivo} trayectos efectivos · ${String.format(Locale.US, "%.1f", number(values, "km") + number(values, "empty"))} km totales"
    } else {
        ""
    }
    routeMessageState.value = message
    // The check for no routable legs comes first, so it takes precedence over the error count.
    if (legsToCalculate.isEmpty()) {
        routeErrorState.value = "Añade al menos un trayecto con origen y destino."
    } else if (rutasMarcadasConError > 0) {
        routeErrorState.value = "$rutasMarcadasConError ruta(s) no se han podido calcular. Revisa destinos y bases/hotel."
    }
    routeBusyState.value = false
}

private suspend fun calculateLegRoute(leg: LegUi): StadiaRoutingClient.RoundTrip = routeLeg(leg)

private suspend fun calculateReturnRoute(lastDestination: String, base: String): StadiaRoutingClient.RoundTrip =
    routeToBase(lastDestination, base)

/** The day's base/hotel override, else the circuit's base; both trimmed. */
internal fun resolvedBase(dayClosures: SnapshotStateMap<String, DayCloseUi>, circuitBaseState: MutableState<String>, day: String): String =
    dayClosures[day]?.baseOverride?.trim().orEmpty().ifBlank { circuitBaseState.value.trim() }

/**
 * An unknown uid is a no-op. Otherwise the totals are recomputed over all legs after each change.
 */
internal fun updateLeg(
    legs: SnapshotStateList<LegUi>,
    dayClosures: SnapshotStateMap<String, DayCloseUi>,
    values: SnapshotStateMap<String, String>,
    uid: Long,
    change: (LegUi) -> LegUi,
) {
    val index = legs.indexOfFirst { it.uid == uid }
    if (index < 0) return
    legs[index] = change(legs[index])
    syncKmFromLegs(legs, dayClosures, values)
}

internal fun updateDayClosure(
    dayClosures: SnapshotStateMap<String, DayCloseUi>,
    legs: SnapshotStateList<LegUi>,
    values: SnapshotStateMap<String, String>,
    day: String,
    change: (DayCloseUi) -> DayCloseUi,
) {
    // A day with no closure gets a default DayCloseUi, so this call can add new map entries.
    dayClosures[day] = change(dayClosures[day] ?: DayCloseUi())
    syncKmFromLegs(legs, dayClosures, values)
}

/**
 * Loaded legs and "return_loaded" returns count as loaded km ("km"); empty legs and
 * "return_empty" returns as empty km ("empty"). Only calculated routes add up.
 */
internal fun syncKmFromLegs(legs: List<LegUi>, dayClosures: Map<String, DayCloseUi>, values: MutableMap<String, String>) {
    // Only closures for days that still have legs are counted, so closures left over from removed
    // days are ignored.
    val days = legs.map { it.date }.toSet()
    val returns = dayClosures.filterKeys { it in days }.values.filter { it.calculated }
    // Example: a calculated loaded leg of 120.0 km plus a calculated "return_loaded" of 30.0 km
    // stores "150.0" under "km".
    val loaded = legs.filter { it.calculated && it.loaded }.sumOf { it.km } + returns.filter { it.mode == "return_loaded" }.sumOf { it.km }
    val empty = legs.filter { it.calculated && !it.loaded }.sumOf { it.km } + returns.filter { it.mode == "return_empty" }.sumOf { it.km }
    values["km"] = String.format(Locale.US, "%.1f", loaded)
    values["empty"] = String.format(Locale.US, "%.1f", empty)
}

/**
 * Accepts a comma decimal, so "12,5" reads as 12.5; a missing or unparsable value gives 0.0.
 */
internal fun number(values: Map<String, String>, key: String): Double =
    values[key]?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
