/*
 * Keeps a driver's absence reason as a marker on the first line of their notes, and checks whether
 * the driver's unavailability window blocks given days or services. reason, userNotes and
 * encodeNotes read, strip and write that marker. errors validates the raw date text. overlaps is
 * the inclusive range test that onDay, serviceOverlaps and assignmentError build on. returnToday
 * shortens or clears the window.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerDriverProfile
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import java.time.LocalDate
import java.time.LocalTime

/** Disponibilidad del conductor y partes de ausencia. */
object DriverAvailability {
    // Marcador versionado que se guarda en la primera línea de `notes` y se compara con
    // `startsWith`, por eso no depende de un fichero de idioma; el texto humano (`label`) sí.
    private const val PREFIX = "@pb-absence-v1="

    /**
     * A missing marker, or a code that matches no entry, falls back to OTHER.
     */
    fun reason(notes: String): DriverAbsenceReason =
        notes.lineSequence().firstOrNull()
            ?.takeIf { it.startsWith(PREFIX) }
            ?.removePrefix(PREFIX)
            ?.let { code -> DriverAbsenceReason.entries.firstOrNull { it.name == code } }
            ?: DriverAbsenceReason.OTHER

    fun userNotes(notes: String): String {
        val first = notes.lineSequence().firstOrNull().orEmpty()
        // The line is stripped only when it exactly equals the prefix plus a known name, so a user
        // line that starts with the prefix but has another code is kept.
        val isAbsenceMarker = first.startsWith(PREFIX) &&
            DriverAbsenceReason.entries.any { first == PREFIX + it.name }
        // A marker with no following line leaves empty notes, because substringAfter returns its
        // "" default.
        return if (isAbsenceMarker) notes.substringAfter('\n', "") else notes
    }

    fun encodeNotes(reason: DriverAbsenceReason, notes: String, absent: Boolean): String {
        // Removing any existing marker first stops markers from stacking on re-encode, and with
        // absent false the marker is simply dropped.
        val body = userNotes(notes).trim()
        return if (absent) PREFIX + reason.name + "\n" + body else body
    }

    private fun parse(value: String): LocalDate? =
        runCatching { LocalDate.parse(value.trim()) }.getOrNull()

    fun errors(from: String, until: String): List<String> = buildList {
        // Blank fields are accepted; only non-blank text that fails ISO parsing is reported.
        if (from.isNotBlank() && parse(from) == null) add("La fecha inicial de la ausencia no es válida.")
        if (until.isNotBlank() && parse(until) == null) add("La fecha final de la ausencia no es válida.")
        // An end date without a start date is rejected.
        if (from.isBlank() && until.isNotBlank()) add("Indica desde cuándo no está disponible el conductor.")
        val start = parse(from); val end = parse(until)
        // Equal dates pass, which allows a one-day absence.
        if (start != null && end != null && end < start) add("La ausencia no puede terminar antes de empezar.")
    }

    fun overlaps(profile: PassengerDriverProfile?, from: LocalDate, until: LocalDate): Boolean {
        if (profile == null || (profile.unavailableFrom.isBlank() && profile.unavailableUntil.isBlank())) return false
        // Stored dates that cannot be parsed, or a reversed range, count as overlapping, so
        // doubtful data blocks the driver.
        if (profile.unavailableFrom.isNotBlank() && parse(profile.unavailableFrom) == null) return true
        if (profile.unavailableUntil.isNotBlank() && parse(profile.unavailableUntil) == null) return true
        val blockStart = parse(profile.unavailableFrom); val blockEnd = parse(profile.unavailableUntil)
        if (blockStart != null && blockEnd != null && blockEnd < blockStart) return true
        // Both bounds are inclusive and a missing bound is open. For a block from day 5 to day 7,
        // the query day 7 to day 9 overlaps because 9 >= 5 and 7 <= 7.
        return (blockStart == null || until >= blockStart) && (blockEnd == null || from <= blockEnd)
    }

    fun onDay(profile: PassengerDriverProfile?, day: LocalDate): Boolean =
        overlaps(profile, day, day)

    fun serviceOverlaps(profile: PassengerDriverProfile?, service: PassengerService): Boolean {
        // Quotes and cancelled services never conflict.
        if (service.status == PassengerServiceStatus.QUOTE || service.status == PassengerServiceStatus.CANCELLED) return false
        // A null profile never matches the service's driver id, so it returns false.
        if (profile?.membershipId != service.driverMembershipId) return false
        return runCatching {
            val date = LocalDate.parse(service.date)
            val start = LocalTime.parse(service.startTime)
            val end = LocalTime.parse(service.endTime)
            // An end time not after the start, including an equal one, is taken to cross midnight.
            val endDate = if (end > start) date else date.plusDays(1)
            overlaps(
                profile,
                date,
                endDate.atTime(end).minusNanos(1).toLocalDate()
            )
        }.getOrDefault(true)
    }

    fun assignmentError(profile: PassengerDriverProfile?, service: PassengerService): String? =
        if (
            service.driverMembershipId <= 0L ||
                service.status == PassengerServiceStatus.QUOTE ||
                service.status == PassengerServiceStatus.COMPLETED ||
                service.status == PassengerServiceStatus.CANCELLED
        ) {
            // Unassigned services (id <= 0), quotes, completed and cancelled ones never produce an
            // error.
            null
        } else if (serviceOverlaps(profile, service)) {
            "${service.date} · ${service.reference.ifBlank { "Servicio" }}: ${profile?.let { description(it) }}. Selecciona otro conductor o quita la asignación."
        } else {
            null
        }

    fun description(profile: PassengerDriverProfile): String {
        val motivo = reason(profile.notes).label
        val desde = profile.unavailableFrom.ifBlank { "fecha inicial pendiente" }
        // The shown end date is inclusive.
        val hasta = profile.unavailableUntil.takeIf { it.isNotBlank() }?.let { "hasta $it (incluido)" } ?: "sin fecha de regreso"
        return "$motivo · desde $desde · $hasta"
    }

    // Regreso el día indicado: si la ausencia ya había empezado, el último día bloqueado
    // pasa a ser el anterior, salvo que ya terminase antes; si no, se borra la ausencia y su
    // marcador en las notas.
    fun returnToday(profile: PassengerDriverProfile, today: LocalDate): PassengerDriverProfile {
        val start = parse(profile.unavailableFrom)
        return if (start != null && start < today) {
            val end = parse(profile.unavailableUntil)
            // If the absence started on day 3 and today is day 10, the end becomes day 9. If the
            // stored end is already day 8, it is kept.
            profile.copy(unavailableUntil = if (end != null && end < today) profile.unavailableUntil else today.minusDays(1).toString())
        } else {
            // An absence not yet started, or one with an unparsable start, is cleared together
            // with its notes marker.
            profile.copy(unavailableFrom = "", unavailableUntil = "", notes = userNotes(profile.notes))
        }
    }
}
