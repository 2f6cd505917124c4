/*
 * Works out when a passenger service actually occupies its vehicle and driver, and reconciles an
 * occupancy capture after it has been sent. fromGap turns an idle gap into two legs. binding
 * builds a normalised map of the service fields, and contextMatches checks that map against the
 * JSON context saved on the service. serviceWindows passes the legs to windows, which keeps them
 * only if they are confirmed and consistent; otherwise it returns the whole interval. overlap then
 * compares two services' windows.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.json.JSONObject

/** Calcula y concilia los tramos de ocupación de los servicios. */
object OccupancyPlanning {
    /** Concilia la captura enviada con la versión que había cuando terminó. */
    fun reconcile(
        current: PassengerService,
        sent: PassengerService,
        revision: String,
        context: String,
        valid: Boolean
    ): PassengerService = if (
        current.id == sent.id &&
        sent.occupancyDirty &&
        current.occupancyDirty &&
        current.occupancyRevision == sent.occupancyRevision
    ) {
        // The pending flag is cleared only if the legs and binding did not change during the send
        // and the context already stored on current still matches. That is current's own context,
        // not the new context parameter.
        if (current.occupancyLegs == sent.occupancyLegs && binding(current) == binding(sent) &&
            contextMatches(current)
        ) {
            current.copy(
                occupancyRevision = revision,
                occupancyContext = context,
                occupancyValid = valid,
                occupancyDirty = false
            )
        } else {
            // Un cambio durante el envío sigue pendiente; solo se adopta la nueva revisión.
            current.copy(occupancyRevision = revision)
        }
    } else current

    /** Campos del servicio que atribuyen las ocupaciones al evento correcto. */
    fun binding(s: PassengerService): Map<String, String> {
        // The coordinate is rounded to 7 decimals with HALF_UP, so 40.41677549 becomes
        // "40.4167755". A null coordinate becomes the empty string.
        val lat = s.loadingLatitude?.toBigDecimal()?.setScale(7, RoundingMode.HALF_UP)?.toPlainString().orEmpty()
        val lon = s.loadingLongitude?.toBigDecimal()?.setScale(7, RoundingMode.HALF_UP)?.toPlainString().orEmpty()
        // Runs of control characters become one space, then runs of two or more whitespace
        // characters collapse, so "Nave\t\t3" becomes "Nave 3".
        val place = s.loadingPlace.trim().replace(Regex("[\\x00-\\x1F\\x7F]+"), " ").replace(Regex("(?U)\\s{2,}"), " ").trim()
        // "1234-abc " normalises to "1234ABC".
        val plate = s.vehiclePlate.trim().uppercase().replace(Regex("[\\s-]+"), "")
        return mapOf(
            "date" to s.date.trim(),
            "start_time" to s.startTime.trim(),
            "end_time" to s.endTime.trim(),
            "origin" to s.origin.trim(),
            "destination" to s.destination.trim(),
            "intermediate_stops" to s.intermediateStops.trim(),
            "loading_place" to place,
            "loading_latitude" to lat,
            "loading_longitude" to lon,
            "vehicle_plate" to plate,
            "driver_membership_id" to s.driverMembershipId.toString(),
            "team_driving" to if (s.teamDriving) "1" else "0",
            "secondary_driver_membership_id" to s.secondaryDriverMembershipId.toString()
        )
    }

    /** Confirma que la aceptación guardada corresponde al estado que se ejecutará. */
    fun contextMatches(s: PassengerService): Boolean = runCatching {
        // An empty or malformed context makes JSONObject throw, and runCatching turns that into
        // false.
        val saved = JSONObject(s.occupancyContext)
        // optString gives "" for a missing key, so a missing field only matches an empty current
        // value.
        binding(s).all { (field, value) -> saved.optString(field) == value }
    }.getOrDefault(false)

    /**
     * Legs count as confirmed only if the service is dirty or valid and its saved context still
     * matches.
     */
    fun serviceWindows(s: PassengerService, full: Pair<LocalDateTime, LocalDateTime>): OccupancyWindows =
        windows(full, s.occupancyLegs, (s.occupancyDirty || s.occupancyValid) && contextMatches(s))

    /** Convierte el hueco capturado en los dos tramos activos fuera del hueco. */
    fun fromGap(date: String, start: String, end: String, idleStart: String, idleEnd: String): List<OccupancyLeg>? = runCatching {
        val serviceStart = LocalDate.parse(date).atTime(LocalTime.parse(start))
        var serviceEnd = LocalDate.parse(date).atTime(LocalTime.parse(end))
        // An end at or before the start means the service crosses midnight, so 22:00 to 02:00 ends
        // at 02:00 the next day.
        if (!serviceEnd.isAfter(serviceStart)) serviceEnd = serviceEnd.plusDays(1)
        var walkStart = LocalDate.parse(date).atTime(LocalTime.parse(idleStart))
        if (!walkStart.isAfter(serviceStart)) walkStart = walkStart.plusDays(1)
        var walkEnd = LocalDate.parse(date).atTime(LocalTime.parse(idleEnd))
        if (!walkEnd.isAfter(walkStart)) walkEnd = walkEnd.plusDays(1)
        // For a 22:00–06:00 service with idle 01:00–03:00, both idle times roll to the next day,
        // giving 22:00 to 01:00 and 03:00 to 06:00.
        require(walkStart.isBefore(walkEnd) && walkEnd.isBefore(serviceEnd))
        // A parse error or a failed require returns null.
        listOf(OccupancyLeg(serviceStart.toString(), walkStart.toString()), OccupancyLeg(walkEnd.toString(), serviceEnd.toString()))
    }.getOrNull()

    /**
     * Devuelve los tramos confirmados si cubren el servicio completo sin solaparse;
     * si no, el intervalo completo marcado para revisión.
     */
    fun windows(full: Pair<LocalDateTime, LocalDateTime>, legs: List<OccupancyLeg>, confirmed: Boolean): OccupancyWindows {
        // With no legs, the full interval is returned without review.
        if (legs.isEmpty()) return OccupancyWindows(listOf(full), false)
        // Unconfirmed legs, a count outside 2..50 or a full interval that is not positive all fall
        // back with review.
        if (!confirmed || legs.size !in 2..50 || !full.second.isAfter(full.first)) {
            return OccupancyWindows(listOf(full), true)
        }
        val parsed = legs.map { runCatching { LocalDateTime.parse(it.start) to LocalDateTime.parse(it.end) }.getOrNull() }
        if (parsed.any { it == null }) return OccupancyWindows(listOf(full), true)
        val sorted = parsed.filterNotNull().sortedBy { it.first }
        // The legs must start and end exactly at the full bounds, each must have positive length
        // inside it, and none may overlap. Gaps and touching ends are allowed.
        if (sorted.first().first != full.first || sorted.last().second != full.second ||
            sorted.any { it.second <= it.first || it.first < full.first || it.second > full.second } ||
            sorted.zipWithNext().any { it.first.second > it.second.first }
        ) return OccupancyWindows(listOf(full), true)
        return OccupancyWindows(sorted, false)
    }

    /**
     * The intervals are treated as half-open, so windows that only share an endpoint do not
     * overlap. One overlapping pair is enough.
     */
    fun overlap(a: OccupancyWindows, b: OccupancyWindows): Boolean =
        a.windows.any { x -> b.windows.any { y -> x.first < y.second && y.first < x.second } }
}
