/*
 * Builds and checks the editable per-resource reservation rows for a circuit of passenger
 * services. rows reduces the stages to active ones and makes rows for each distinct driver or
 * vehicle. It uses saved segments first, then an automatic draft, and otherwise the span of that
 * resource's service windows. validate takes the edited rows back and checks them against the same
 * active stages and resource set. It returns sorted segments, and both directions share one strict
 * minute-precision format, shown with a space instead of 'T' for editing.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.CircuitReservationSegment
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

object CircuitReservationManual {
    /**
     * Strict resolving with uuuu rejects impossible days such as February 30 instead of clamping
     * them.
     */
    private val fmt = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm").withResolverStyle(ResolverStyle.STRICT)
    private fun active(stages: List<PassengerService>) = stages.filter {
        it.status != PassengerServiceStatus.QUOTE && it.status != PassengerServiceStatus.CANCELLED
    }
    /**
     * Each resource is a (type, id, label) triple. A second driver counts only when teamDriving is
     * set, and the plate is trimmed and uppercased so "abc 1" and "ABC 1 " give the same id.
     */
    private fun resources(service: PassengerService) = buildList {
        if (service.driverMembershipId > 0) add(Triple("driver", service.driverMembershipId.toString(),
            service.driverName?.takeIf { it.isNotBlank() } ?: "Conductor #${service.driverMembershipId}"))
        if (service.teamDriving && service.secondaryDriverMembershipId > 0) {
            add(Triple("driver", service.secondaryDriverMembershipId.toString(),
                service.secondaryDriverName?.takeIf { it.isNotBlank() } ?: "Conductor #${service.secondaryDriverMembershipId}"))
        }
        service.vehiclePlate.trim().uppercase().takeIf { it.isNotBlank() }
            ?.let { add(Triple("vehicle", it, "Vehículo $it")) }
    }

    fun rows(stages: List<PassengerService>, existing: List<CircuitReservationSegment>): List<CircuitReservationEditRow> {
        val active = active(stages)
        // When one driver or vehicle works several services, the label from the first service is
        // kept.
        val resources = active.flatMap { resources(it) }.distinctBy { it.first to it.second }
        // A failing draft proposal yields no segments instead of an error, and any saved segment
        // replaces the whole draft.
        val automatic = runCatching { CircuitReservationDraft.propose(active) }.getOrNull().orEmpty()
        val segments = existing.ifEmpty { automatic }
        // Resources without saved or proposed segments span the windows of the services they work on.
        return resources.flatMap { (type, id, label) ->
            val saved = segments.filter { it.resourceType == type && it.resourceId.equals(id, true) }
            // Saved or proposed segments come back selected. The fallback row below is unselected,
            // and ids here match ignoring case.
            if (saved.isNotEmpty()) saved.map { CircuitReservationEditRow(type, id, label,
                it.startAt.replace('T', ' '), it.endAt.replace('T', ' '), true) }
            else {
                val tasks = active.filter { service -> resources(service).any { it.first == type && it.second.equals(id, true) } }
                // Services without an interval are skipped; if none has one, both times stay empty
                // strings.
                val values = tasks.mapNotNull { DispatchEngine.interval(it) }
                listOf(CircuitReservationEditRow(type, id, label,
                    values.minOfOrNull { it.first }?.format(fmt).orEmpty().replace('T', ' '),
                    values.maxOfOrNull { it.second }?.format(fmt).orEmpty().replace('T', ' '), false))
            }
        }
    }

    fun validate(stages: List<PassengerService>, rows: List<CircuitReservationEditRow>): List<CircuitReservationSegment> {
        require(rows.size <= 100) { "Hay demasiados intervalos de reserva." }
        val active = active(stages)
        // Every active stage must share one positive trip group id; an empty active list also
        // fails here.
        require(active.isNotEmpty() && active.all { it.tripGroupId > 0L && it.tripGroupId == active.first().tripGroupId }) { "Revisa las jornadas del circuito." }
        val windows = active.map { checkNotNull(DispatchEngine.interval(it)) { "Revisa las fechas y horas del circuito." } }
        val start = windows.minOf { it.first }
        val end = windows.maxOf { it.second }
        // Ids are compared exactly here, so a row id must match the current id or plate text.
        val allowed = active.flatMap { resources(it) }.map { it.first to it.second }.toSet()
        val selected = rows.filter { it.selected }
        require(selected.isNotEmpty()) { "Selecciona al menos un recurso; para quitar todas las reservas usa Liberar reserva." }
        val validated = selected.map { row ->
            require((row.type to row.id) in allowed) { "El recurso ya no está asignado al circuito." }
            // A parse failure becomes null so that the require below reports the expected format.
            val rowStart = runCatching { LocalDateTime.parse(row.start.trim().replace(' ', 'T'), fmt) }.getOrNull()
            val rowEnd = runCatching { LocalDateTime.parse(row.end.trim().replace(' ', 'T'), fmt) }.getOrNull()
            require(rowStart != null && rowEnd != null && rowStart < rowEnd) { "Revisa fecha y hora de ${row.label}: usa AAAA-MM-DD HH:MM y un final posterior." }
            // For example, if the first departure is 08:00 and the last return 19:00 on one day, a
            // row from 07:30 to 09:00 is rejected.
            require(rowStart >= start && rowEnd <= end) { "La reserva de ${row.label} debe quedar entre la primera salida y el último regreso guardados." }
            Triple(row, rowStart, rowEnd)
        }
        // Within each resource, sorted by start, a row starting before the previous end fails.
        // Touching rows such as 08:00–10:00 then 10:00–12:00 pass, because isBefore is strict.
        validated.groupBy { it.first.type to it.first.id }.values.forEach { pairs ->
            require(pairs.sortedBy { it.second }.zipWithNext().none { (previous, next) -> next.second.isBefore(previous.third) }) { "Hay intervalos solapados para el mismo recurso." }
        }
        // The fixed-width format makes the string sort on start and end chronological.
        return validated.map { (row, rowStart, rowEnd) -> CircuitReservationSegment(row.type, row.id, rowStart.format(fmt), rowEnd.format(fmt)) }
            .sortedWith(compareBy({ it.resourceType }, { it.resourceId }, { it.startAt }, { it.endAt }))
    }
}
