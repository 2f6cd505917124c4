/*
 * Turns a passenger service template into a multi-day circuit of dated PassengerService records
 * and keeps that circuit consistent when it is edited. Drafts come from defaultLegs or fromDrafts
 * and pass through dailyDrafts, which merges legs sharing a date into one day. errors and
 * dailyErrors report problems as Spanish messages, while create and update throw
 * IllegalArgumentException through require. create and update split the template's or the existing
 * services' price and costs across days by kilometre share, stamp "-D<day>" references and rebuild
 * notes through dailyNotes. Notes hold a common part, a "Trayecto:" marker and driver-specific
 * text, plus an "Itinerario de la jornada:" line that the helpers strip before rebuilding so it
 * never stacks.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.decaLegalKey
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit

/**
 * Holds no mutable state of its own; apart from the two regexes at the end, every member works
 * only on its arguments.
 */
object CircuitItinerary {
    /**
     * Builds one blank leg per calendar day between the two ISO dates, inclusive; only the first
     * day inherits the template's route and loading place. Returns an empty list when either date
     * fails to parse or the span falls outside 2 to 31 days.
     */
    fun defaultLegs(template: PassengerService, from: String, to: String): List<PassengerService> {
        val start = date(from) ?: return emptyList()
        val end = date(to) ?: return emptyList()
        // Inclusive count: two consecutive dates give 1 + 1 = 2 days, and an end before the start
        // gives zero or less, which the next line rejects.
        val days = ChronoUnit.DAYS.between(start, end) + 1
        if (days !in 2..31) return emptyList()
        return (0 until days).map { index ->
            newLeg(template).copy(
                date = start.plusDays(index).toString(),
                origin = if (index == 0L) template.origin else "",
                destination = if (index == 0L) template.destination else "",
                intermediateStops = if (index == 0L) template.intermediateStops else "",
                estimatedKm = 0.0,
                notes = "",
                loadingPlace = if (index == 0L) template.loadingPlace else "",
                loadingLatitude = if (index == 0L) template.loadingLatitude else null,
                loadingLongitude = if (index == 0L) template.loadingLongitude else null
            )
        }
    }

    /**
     * Sorts drafts by ISO date string, then by parsed start time, and turns each into an unsaved
     * leg whose notes say whether it carries passengers or runs empty; only the earliest draft
     * keeps the template's loading place. Because the result goes through dailyDrafts, drafts on
     * one date collapse into one day and that step's require checks can throw.
     */
    fun fromDrafts(template: PassengerService, drafts: List<CircuitLegPlan>): List<PassengerService> =
        drafts.sortedWith(compareBy<CircuitLegPlan> { it.date }.thenBy { time(it.startTime) })
            .mapIndexed { index, draft ->
                newLeg(template).copy(
                    date = draft.date,
                    startTime = draft.startTime,
                    endTime = draft.endTime,
                    origin = draft.origin,
                    destination = draft.destination,
                    intermediateStops = "",
                    estimatedKm = draft.km,
                    notes = if (draft.loaded) "Con viajeros." else "En vacío.",
                    loadingPlace = if (index == 0) template.loadingPlace else "",
                    loadingLatitude = if (index == 0) template.loadingLatitude else null,
                    loadingLongitude = if (index == 0) template.loadingLongitude else null
                )
            }.let(::dailyDrafts)

    /**
     * Merges legs that share a trimmed date into one day per date, in date order. The merged day
     * is the first leg stretched to the last leg's end time and destination, with money and
     * kilometre fields summed and collectCash set if any leg collects. Throws when a date mixes
     * saved services or DeCA documents with other legs, or when its legs differ in any
     * assignmentKey field.
     */
    fun dailyDrafts(legs: List<PassengerService>): List<PassengerService> =
        sorted(legs).groupBy { it.date.trim() }.values.map { service ->
            val first = service.first()
            val last = service.last()
            if (service.size > 1) {
                require(service.none { it.id > 0 || it.decaDocumentId > 0 }) {
                    "${first.date}: los servicios guardados y sus DeCA se conservan por separado."
                }
            }
            if (service.size > 1) {
                require(service.map(::assignmentKey).distinct().size == 1) {
                    "${first.date}: una jornada necesita el mismo cliente, autocar y equipo de conductores."
                }
            }
            // A lone saved leg, or one with a DeCA document, is returned unchanged so its stored
            // data is not rewritten.
            if (service.size == 1 && (first.id > 0 || first.decaDocumentId > 0)) return@map first
            val stops = itinerary(service)
            // Each merged leg becomes a block such as "09:00–11:00 · Madrid → Toledo", an optional
            // "Recogida:" line and its own instructions without itinerary lines or "Trayecto:"
            // labels; identical blocks are dropped and the rest are separated by blank lines.
            val detailedNotes = if (service.size == 1) first.notes else service.map { leg ->
                val instructions = removeDailyItinerary(leg.notes)
                    .replace(Regex("(?im)^\\s*Trayecto\\s*:\\s*"), "").trim()
                listOf(
                    "${leg.startTime}–${leg.endTime} · ${leg.origin.trim()} → ${leg.destination.trim()}",
                    leg.loadingPlace.trim().takeIf { it.isNotBlank() }?.let { "Recogida: $it" }.orEmpty(),
                    instructions
                ).filter { it.isNotBlank() }.joinToString("\n")
            }.distinct().joinToString("\n\n")
            // The "Trayecto:" header is prepended only when the collected notes lack a marker, so
            // notes from an earlier merge do not get a second one.
            first.copy(
                endTime = last.endTime,
                destination = last.destination,
                intermediateStops = stops,
                salePrice = service.sumOf { it.salePrice },
                estimatedKm = service.sumOf { it.estimatedKm },
                fuelCost = service.sumOf { it.fuelCost },
                tollCost = service.sumOf { it.tollCost },
                parkingCost = service.sumOf { it.parkingCost },
                driverCost = service.sumOf { it.driverCost },
                otherCost = service.sumOf { it.otherCost },
                notes = dailyNotes(
                    first.origin,
                    last.destination,
                    stops,
                    detailedNotes.let { notes ->
                        if (tripMarker.find(notes) == null && notes.isNotBlank())
                            "Trayecto:\n$notes"
                        else notes
                    }
                ),
                collectCash = service.any(PassengerService::collectCash)
            )
        }

    /**
     * Adds two day-level checks to errors: when both bounds are given, legs must exist on the
     * first and last date, and each date may hold only one leg. An empty result is what create
     * requires before building days.
     */
    fun dailyErrors(legs: List<PassengerService>, from: String? = null, to: String? = null): List<String> =
        (
            errors(legs, from, to) +
                listOfNotNull(
                    if (from == null || to == null) null else {
                        // Bounds are matched as raw strings against trimmed leg dates, not as
                        // parsed dates.
                        val hasBounds = legs.any { it.date.trim() == from } &&
                            legs.any { it.date.trim() == to }
                        if (hasBounds) null else "Conserva la primera y la última jornada: indican la salida y el regreso del circuito."
                    }
                ) +
                legs.groupBy { it.date.trim() }
                    .filterValues { it.size > 1 }
                    .keys.map { "$it: utiliza una sola jornada e incluye las visitas y el regreso en su itinerario." }
            ).distinct()

    /**
     * Rebuilds a day's notes: text before the first "Trayecto:" line stays as common instructions,
     * followed by a "Trayecto:" header, a fresh itinerary line and the driver-specific text. For
     * example origin Madrid, stop Aranjuez, destination Toledo and notes "Llevar agua" give
     * "Llevar agua", "Trayecto:" and "Itinerario de la jornada: Madrid → Aranjuez → Toledo" on
     * three lines.
     */
    fun dailyNotes(origin: String, destination: String, stops: String, notes: String): String {
        // Wraps the three route parts in a throwaway service so itinerary applies the same
        // splitting and de-duplication as for real legs.
        val route = itinerary(listOf(PassengerService(id = 0L, origin = origin, destination = destination, intermediateStops = stops)))
        // Dropping any earlier itinerary line first means calling this on its own output replaces
        // that line instead of adding another.
        val withoutTransfer = removeDailyItinerary(notes)
        // With no route text, the notes come back without their itinerary line and no header is
        // added.
        val instructions = if (route.isBlank()) withoutTransfer else {
            val marker = tripMarker.find(withoutTransfer)
            val common = marker?.let { withoutTransfer.substring(0, it.range.first).trim() } ?: withoutTransfer
            val specific = marker?.let {
                withoutTransfer.substring(it.range.last + 1)
                    .replace(Regex("(?im)^\\s*Trayecto\\s*:\\s*"), "").trim()
            }.orEmpty()
            listOf(
                common,
                listOf(
                    "Trayecto:",
                    "Itinerario de la jornada: $route",
                    specific
                ).filter { it.isNotBlank() }.joinToString("\n")
            ).filter { it.isNotBlank() }.joinToString("\n")
        }
        return instructions
    }

    /**
     * Returns only the driver-facing part: text after the first "Trayecto:" marker, or the whole
     * notes when there is none, minus itinerary lines and leftover "Trayecto:" labels.
     */
    fun driverInstructions(notes: String): String {
        val cleanNotes = removeDailyItinerary(notes)
        val marker = tripMarker.find(cleanNotes)
        val instructions = marker?.let { cleanNotes.substring(it.range.last + 1) } ?: cleanNotes
        return instructions.replace(Regex("(?im)^\\s*Trayecto\\s*:\\s*"), "").trim()
    }

    /**
     * Replaces the driver-specific part with text while keeping what precedes the first
     * "Trayecto:" marker; without a marker none of the original notes is kept. The result always
     * contains a "Trayecto:" line, even when text is blank.
     */
    fun withDriverInstructions(originalNotes: String, text: String): String {
        val notes = removeDailyItinerary(originalNotes)
        val marker = tripMarker.find(notes)
        val common = marker?.let { notes.substring(0, it.range.first).trim() }.orEmpty()
        return listOf(common, "Trayecto:", text.trim())
            .filter { it.isNotBlank() }.joinToString("\n")
    }

    /**
     * Turns a day into a round trip ending where it began, with the whole outbound route in
     * intermediateStops. For origin A, stop S and destination B, the stops become "A → S → B → A"
     * and the destination becomes A; itinerary later skips the repeated A at both ends, so the
     * route reads the same.
     */
    fun returnToOrigin(day: PassengerService): PassengerService {
        val origin = day.origin
        // The reversed second leg contributes only the way back, because its starting point
        // repeats B and itinerary skips it.
        val completedRoute = itinerary(
            listOf(day, day.copy(origin = day.destination, destination = origin, intermediateStops = ""))
        )
        return day.copy(destination = origin, intermediateStops = completedRoute)
    }

    /**
     * Removes every line that begins with "Itinerario de la jornada:", together with its line
     * break.
     */
    private fun removeDailyItinerary(notes: String): String =
        notes.replace(Regex("(?m)^\\s*Itinerario de la jornada:[^\\r\\n]*(?:\\r?\\n|$)"), "").trim()

    /**
     * Flattens legs into one " → "-joined list of origin, intermediate stops split on arrows,
     * "->", "·" or line breaks, and destination. Blank entries and entries equal to the previous
     * one, ignoring case, are skipped, so a leg ending where the next starts is listed once;
     * non-adjacent repeats such as A → B → A stay.
     */
    private fun itinerary(legs: List<PassengerService>): String {
        val stops = mutableListOf<String>()
        fun add(value: String) {
            val clean = value.trim()
            if (clean.isNotBlank() && !clean.equals(stops.lastOrNull(), ignoreCase = true)) {
                stops.add(clean)
            }
        }
        legs.forEach { leg ->
            add(leg.origin)
            leg.intermediateStops.split(Regex("\\s*(?:→|->|·|[\\r\\n]+)\\s*")).forEach(::add)
            add(leg.destination)
        }
        return stops.joinToString(" → ")
    }

    /**
     * Fields that must agree for legs to share a day; names and tax ids are trimmed and
     * case-normalised, so spacing or case alone does not split a day.
     */
    private fun assignmentKey(leg: PassengerService): List<String> = listOf(
        leg.clientId.toString(), leg.clientName.trim().lowercase(),
        leg.clientTaxId.trim().uppercase(), leg.serviceType,
        leg.vehiclePlate.trim().uppercase(), leg.driverMembershipId.toString(),
        leg.driverName.trim().lowercase(), leg.driverTaxId.trim().uppercase(),
        leg.teamDriving.toString(), leg.secondaryDriverMembershipId.toString(),
        leg.secondaryDriverName.trim().lowercase(), leg.secondaryDriverTaxId.trim().uppercase(),
        leg.passengers.toString(), leg.status.name
    )

    /**
     * Validates a circuit's legs and returns Spanish messages, duplicates removed, without
     * throwing. Without explicit bounds the range comes from the parsed leg dates and must span 2
     * to 31 days; each leg is then checked for date, times, route, kilometres, loading place and
     * coordinates, and all legs for overlapping times. Labels number legs from 1 in the order
     * passed in.
     */
    fun errors(legs: List<PassengerService>, from: String? = null, to: String? = null): List<String> {
        val result = mutableListOf<String>()
        if (legs.isEmpty()) result += "Añade al menos un trayecto al circuito."
        if (legs.size > 200) result += "El circuito admite un máximo de 200 trayectos."
        val saved = legs.filter { it.id > 0 }
        // Only legs with a positive id are compared; legs with id 0 or less may repeat.
        if (saved.groupBy { it.id }.values.any { it.size > 1 }) result += "Hay un trayecto guardado repetido en el circuito."
        val parsed = legs.mapNotNull { date(it.date) }
        // A bound that is given but does not parse leaves min or max null, which adds the message
        // below and skips the range and out-of-range checks.
        val min = if (from == null) parsed.minOrNull() else date(from)
        val max = if (to == null) parsed.maxOrNull() else date(to)
        if ((from != null && min == null) || (to != null && max == null)) result += "Revisa las fechas inicial y final del circuito."
        if (min != null && max != null) {
            val days = ChronoUnit.DAYS.between(min, max) + 1
            if (days !in 2..31) result += "Un circuito debe durar entre 2 y 31 días."
        }
        val windows = mutableListOf<Triple<LocalDateTime, LocalDateTime, Int>>()
        legs.forEachIndexed { index, leg ->
            val label = "Trayecto ${index + 1}"
            val serviceDate = date(leg.date)
            val start = time(leg.startTime)
            val end = time(leg.endTime)
            if (serviceDate == null) {
                result += "$label: indica una fecha válida (AAAA-MM-DD)."
            } else if (min != null && max != null && (serviceDate.isBefore(min) || serviceDate.isAfter(max))) {
                result += "$label: la fecha queda fuera del circuito."
            }
            if (start == null || end == null) {
                result += "$label: revisa las horas de inicio y fin (HH:mm)."
            }
            if (leg.origin.isBlank()) result += "$label: indica el origen."
            if (leg.destination.isBlank()) result += "$label: indica el destino."
            if (!leg.estimatedKm.isFinite() || leg.estimatedKm < 0) {
                result += "$label: los kilómetros deben ser un número positivo o cero."
            }
            if (leg.loadingPlace.length > 500) {
                result += "$label: el lugar de carga admite hasta 500 caracteres."
            }
            val latitude = leg.loadingLatitude
            val longitude = leg.loadingLongitude
            // Accepted only when both values are null, or both are finite and inside -90..90 for
            // latitude and -180..180 for longitude; a single missing value is reported too.
            val validCoordinates = (latitude == null || (latitude.isFinite() && latitude in -90.0..90.0)) &&
                (longitude == null || (longitude.isFinite() && longitude in -180.0..180.0))
            if ((latitude == null) != (longitude == null) || !validCoordinates) {
                result += "$label: revisa las coordenadas del lugar de carga."
            }
            if (serviceDate != null && start != null && end != null) {
                // Equal start and end times count as a full 24 hours, and start 22:00 with end
                // 01:00 runs three hours into the next day.
                val startDateTime = serviceDate.atTime(start)
                // Si la hora de fin no es posterior, el trayecto termina al día siguiente.
                val endDateTime = serviceDate.atTime(end).let { if (!it.isAfter(startDateTime)) it.plusDays(1) else it }
                windows += Triple(startDateTime, endDateTime, index + 1)
            }
        }
        // After sorting by start, each window is compared with the earlier ones and the first
        // whose end falls after this start is reported. A window ending at 10:00 and one starting
        // at 10:00 do not overlap.
        val ordered = windows.sortedBy { it.first }
        ordered.forEachIndexed { index, window ->
            ordered.take(index).firstOrNull { window.first.isBefore(it.second) }?.let {
                result += "Los trayectos ${it.third} y ${window.third} se solapan. Revisa sus horas."
            }
        }
        return result.distinct()
    }

    /**
     * Builds the days of a new circuit from unsaved legs, throwing IllegalArgumentException with
     * the joined messages when a check fails. Legs are merged per date; the template's price,
     * costs and, when positive, kilometres are split by each day's kilometre share, and each day
     * gets a "-D<day>" reference, a "Jornada day/total" detail, the group fields and rebuilt
     * notes.
     */
    fun create(
        template: PassengerService,
        legs: List<PassengerService>,
        groupId: Long,
        name: String,
        from: String,
        to: String
    ): List<PassengerService> {
        require(groupId > 0) { "El circuito necesita un identificador." }
        require(name.isNotBlank()) { "Pon un nombre al circuito." }
        requireValid(legs, from, to)
        // Only new legs are accepted here; a leg with an id or a DeCA document fails this check.
        require(legs.all { it.id <= 0 && it.decaDocumentId <= 0 }) {
            "Para crear un circuito utiliza jornadas nuevas, sin servicios ni DeCA guardados."
        }
        val start = requireNotNull(date(from))
        val end = requireNotNull(date(to))
        // errors has already limited the span to 2..31 days, so toInt cannot overflow.
        val totalDays = (ChronoUnit.DAYS.between(start, end) + 1).toInt()
        // dailyErrors then requires legs on both bound dates and one merged day per date.
        val orderedLegs = dailyDrafts(legs)
        val dailyErrors = dailyErrors(orderedLegs, from, to)
        require(dailyErrors.isEmpty()) { dailyErrors.joinToString("\n") }
        val weights = weights(orderedLegs)
        val salePrices = divide(template.salePrice, weights)
        val fuelCosts = divide(template.fuelCost, weights)
        val tollCosts = divide(template.tollCost, weights)
        val parkingCosts = divide(template.parkingCost, weights)
        val driverCosts = divide(template.driverCost, weights)
        val otherCosts = divide(template.otherCost, weights)
        // Kilometres are split at three decimals; when the template has none, each day keeps its
        // own summed leg kilometres.
        val kilometers = if (template.estimatedKm > 0) divide(template.estimatedKm, weights, 3) else orderedLegs.map { it.estimatedKm }
        // Strips a stage suffix and trailing dashes, so "BUS-12-D3" becomes "BUS-12" before the
        // new day suffix is added.
        val reference = template.reference.trim().replace(stageSuffix, "").trimEnd('-')
        // day is the 1-based offset from from: a leg on the third date of the range gets day 3 and
        // reference "<base>-D3".
        return orderedLegs.mapIndexed { index, leg ->
            val day = (ChronoUnit.DAYS.between(start, requireNotNull(date(leg.date))) + 1).toInt()
            val previousNotes = template.notes.trim()
            val legNotes = driverInstructions(leg.notes)
            // When a leg's driver text starts with the template notes, that prefix is removed
            // because the template notes are prepended again below; template notes "Llevar agua"
            // and leg text "Llevar agua\nParada en Ocaña" leave "Parada en Ocaña".
            val specificNotes = if (previousNotes.isBlank() || (legNotes != previousNotes && !legNotes.startsWith("$previousNotes\n"))) legNotes else legNotes.removePrefix(previousNotes).trim()
            // A day whose share of the price is zero never collects cash, even if the template
            // does.
            route(newLeg(template), leg).copy(
                reference = "$reference-D$day",
                details = stageDetail(name, day, totalDays, template.details),
                salePrice = salePrices[index],
                estimatedKm = kilometers[index],
                fuelCost = fuelCosts[index], tollCost = tollCosts[index], parkingCost = parkingCosts[index],
                driverCost = driverCosts[index], otherCost = otherCosts[index],
                notes = dailyNotes(
                    leg.origin,
                    leg.destination,
                    leg.intermediateStops,
                    listOf(
                        previousNotes,
                        specificNotes.takeIf { it.isNotBlank() }?.let { "Trayecto:\n$it" }.orEmpty()
                    ).filter { it.isNotBlank() }.joinToString("\n")
                ),
                tripGroupId = groupId, tripName = name.trim(), tripDay = day, tripTotalDays = totalDays,
                collectCash = template.collectCash && salePrices[index] > 0
            )
        }
    }

    /**
     * Returns the earliest and latest parseable leg dates as ISO strings, using the existing
     * services only when no leg date parses; throws when neither list has one.
     */
    fun range(existing: List<PassengerService>, legs: List<PassengerService>): Pair<String, String> {
        val dates = (legs.mapNotNull { date(it.date) }.ifEmpty { existing.mapNotNull { date(it.date) } })
        require(dates.isNotEmpty()) { "El circuito necesita al menos una fecha válida." }
        return dates.minOrNull()!!.toString() to dates.maxOrNull()!!.toString()
    }

    /**
     * Rewrites an existing circuit from edited legs, throwing IllegalArgumentException with a
     * Spanish message when the edit breaks a rule. Existing services must all reappear by id, have
     * positive unique ids and share one positive group, and new legs need a date of their own.
     * Saved legs keep their reference and details, while price (totalPrice or the old sum) and
     * summed costs are split again by kilometre share.
     */
    fun update(
        existing: List<PassengerService>,
        legs: List<PassengerService>,
        name: String,
        totalPrice: Double? = null
    ): List<PassengerService> {
        require(existing.isNotEmpty()) { "No se encontró el circuito original." }
        require(name.isNotBlank()) { "Pon un nombre al circuito." }
        // The range comes from the edited legs, so adding days at either end changes tripDay and
        // tripTotalDays of saved legs as well.
        val (from, to) = range(existing, legs)
        requireValid(legs, from, to)
        val byId = existing.associateBy { it.id }
        require(existing.all { it.id > 0 } && byId.size == existing.size) {
            "El circuito original contiene identificadores inválidos."
        }
        require(existing.map { it.tripGroupId }.distinct().size == 1 && existing.first().tripGroupId > 0) {
            "Los trayectos deben pertenecer al mismo circuito."
        }
        require(legs.all { it.id <= 0 || byId.containsKey(it.id) }) {
            "Un trayecto pertenece a otro circuito."
        }
        // No saved service may be dropped: each existing id must match some edited leg.
        require(byId.keys.none { id -> legs.none { it.id == id } }) {
            "Conserva los trayectos guardados del circuito; sus documentos históricos deben mantenerse."
        }
        // A new leg must be alone on its date, while saved legs may still share one.
        require(legs.filter { it.id <= 0 }.none { leg ->
            legs.count { it.date.trim() == leg.date.trim() } != 1
        }) {
            "Cada nueva fecha admite una jornada. Incluye las visitas y el regreso en el itinerario de la jornada existente."
        }

        val orderedLegs = sorted(legs)
        val start = requireNotNull(date(from))
        val end = requireNotNull(date(to))
        val totalDays = (ChronoUnit.DAYS.between(start, end) + 1).toInt()
        // The template is the earliest existing service by date string, start time string and id;
        // new legs copy its fields and its reference base.
        val template = existing.minWith(
            compareBy<PassengerService> { it.date }
                .thenBy { it.startTime }
                .thenBy { it.id }
        )
        val weights = weights(orderedLegs)
        // Kilometres are not redistributed in update: route copies each leg's own value, and only
        // money fields are split.
        val finalSalePrice = totalPrice ?: existing.sumOf { it.salePrice }
        val salePrices = divide(finalSalePrice, weights)
        val fuels = divide(existing.sumOf { it.fuelCost }, weights)
        val tolls = divide(existing.sumOf { it.tollCost }, weights)
        val parking = divide(existing.sumOf { it.parkingCost }, weights)
        val drivers = divide(existing.sumOf { it.driverCost }, weights)
        val other = divide(existing.sumOf { it.otherCost }, weights)
        // Uppercase references already in use, existing or newly assigned, keeping references
        // unique regardless of case.
        val usedReferences = existing.map { it.reference.uppercase() }.toMutableSet()
        val reference = template.reference.trim().replace(stageSuffix, "").trimEnd('-')

        return orderedLegs.mapIndexed { index, leg ->
            val original = byId[leg.id]
            val day = (ChronoUnit.DAYS.between(start, requireNotNull(date(leg.date))) + 1).toInt()
            // A new leg takes "<base>-D<day>"; if that is taken it tries "-D<day>-J2", then "-J3"
            // and so on, because the suffix is raised before the first J candidate.
            val assignedReference = original?.reference ?: run {
                var candidate = "$reference-D$day"
                var suffix = 1
                while (usedReferences.contains(candidate.uppercase())) {
                    suffix += 1
                    candidate = "$reference-D$day-J$suffix"
                }
                usedReferences += candidate.uppercase()
                candidate
            }
            // A new leg keeps QUOTE status when the edited leg is a quote; any other status
            // becomes PLANNED.
            val base = original ?: newLeg(template).copy(
                status = if (leg.status == PassengerServiceStatus.QUOTE) {
                    PassengerServiceStatus.QUOTE
                } else PassengerServiceStatus.PLANNED
            )
            // decaNeedsUpdate can be true only for an original with a DeCA document: it stays true
            // once set, or turns true when decaLegalKey differs between the original and the
            // rewritten service. New legs always get false.
            route(base, leg).copy(
                reference = assignedReference,
                details = original?.details ?: stageDetail(
                    name, day, totalDays, leg.details.ifBlank { template.details }
                ),
                salePrice = salePrices[index],
                fuelCost = fuels[index], tollCost = tolls[index],
                parkingCost = parking[index], driverCost = drivers[index], otherCost = other[index],
                notes = if (orderedLegs.count { it.date.trim() == leg.date.trim() } == 1) {
                    // The itinerary is rebuilt only when the leg is alone on its date; legs
                    // sharing a date keep their notes as given.
                    dailyNotes(leg.origin, leg.destination, leg.intermediateStops, leg.notes)
                } else leg.notes,
                tripGroupId = template.tripGroupId,
                tripName = name.trim(), tripDay = day, tripTotalDays = totalDays,
                collectCash = (original?.collectCash ?: template.collectCash) && salePrices[index] > 0
            ).let { saved -> saved.copy(
                decaNeedsUpdate = original != null && original.decaDocumentId > 0 &&
                    (original.decaNeedsUpdate || decaLegalKey(original) != decaLegalKey(saved))
            ) }
        }
    }

    /**
     * Replaces the name and day marker at the start of a detail, in either the "Día n/m · trayecto
     * k" or the "Jornada n/m" form, and keeps the rest. Name "Ruta Norte", day 2 of 4 and detail
     * "Ruta Norte · Jornada 1/3 · Colegio" give "Ruta Norte · Jornada 2/4 · Colegio".
     */
    private fun stageDetail(name: String, day: Int, totalDays: Int, detail: String): String {
        val commonDetail = detail.trim().replaceFirst(
            Regex("^.*? · (?:Día \\d+/\\d+ · trayecto \\d+|Jornada \\d+/\\d+)(?: · |$)"), ""
        ).trim()
        return listOf(name.trim(), "Jornada $day/$totalDays", commonDetail)
            .filter { it.isNotBlank() }.joinToString(" · ")
    }

    /**
     * Copies a leg's date, times, route, kilometres and loading place onto base in normalised
     * form, so "9:05" is stored as "09:05". requireNotNull throws when the date or a time does not
     * parse; both callers run errors first.
     */
    private fun route(base: PassengerService, leg: PassengerService): PassengerService {
        val serviceDate = requireNotNull(date(leg.date)).toString()
        val start = requireNotNull(time(leg.startTime)).toString()
        val end = requireNotNull(time(leg.endTime)).toString()
        val loadingPlace = leg.loadingPlace.trim()
        // Coordinates come from the leg, but they are cleared when a saved base's loading-place
        // text changes, so they do not sit beside a different place name.
        val reuseExistingPlace = base.id <= 0 || base.loadingPlace.trim() == loadingPlace
        return base.copy(
            date = serviceDate,
            startTime = start,
            endTime = end,
            origin = leg.origin.trim(),
            destination = leg.destination.trim(),
            intermediateStops = leg.intermediateStops.trim(),
            estimatedKm = leg.estimatedKm,
            loadingPlace = loadingPlace,
            loadingLatitude = leg.loadingLatitude.takeIf { reuseExistingPlace },
            loadingLongitude = leg.loadingLongitude.takeIf { reuseExistingPlace }
        )
    }

    /**
     * Copies the template as an unsaved service: id 0, blank reference, no DeCA document and
     * driver progress reset to "pending".
     */
    private fun newLeg(template: PassengerService) = template.copy(
        id = 0, reference = "", decaDocumentId = 0, decaNeedsUpdate = false,
        decaGeneratedAt = "", mobileRevision = "", driverState = "pending", driverSeenAt = "",
        driverStartedAt = "", driverFinishedAt = "", finalMileageKm = 0, officeFinished = false,
        isTransferredToCollaborator = false
    )

    /**
     * Throws with every message from errors joined by line breaks.
     */
    private fun requireValid(
        legs: List<PassengerService>,
        from: String? = null,
        to: String? = null
    ) {
        val result = errors(legs, from, to)
        require(result.isEmpty()) { result.joinToString("\n") }
    }

    /**
     * ISO date strings compare as text in calendar order; unparseable times sort before valid
     * ones.
     */
    private fun sorted(legs: List<PassengerService>) =
        legs.sortedWith(compareBy<PassengerService>({ it.date }, { time(it.startTime) }, { time(it.endTime) }))

    /**
     * Each leg's share of the total kilometres, summing to 1; when the total is zero or not
     * finite, each leg gets an equal share, such as 0.25 for four legs.
     */
    private fun weights(legs: List<PassengerService>): List<Double> {
        val total = legs.sumOf { it.estimatedKm }
        return if (total > 0 && total.isFinite()) legs.map { (it.estimatedKm / total) }
        else List(legs.size) { 1.0 / legs.size }
    }

    /**
     * Splits total by weights at scale decimals: the total is rounded half up, each part but the
     * last is rounded down, and the last takes the remainder. Total 100 with three equal weights
     * gives 33.33, 33.33 and 33.34. Throws for negative or non-finite totals.
     */
    private fun divide(total: Double, weights: List<Double>, scale: Int = 2): List<Double> {
        require(total.isFinite() && total >= 0) { "Los importes y kilómetros deben ser positivos o cero." }
        val value = BigDecimal.valueOf(total).setScale(scale, RoundingMode.HALF_UP)
        var allocated = BigDecimal.ZERO
        // La última parte recibe el resto para que la suma coincida con el total.
        return weights.mapIndexed { index, weight ->
            val part = if (index == weights.lastIndex) value.subtract(allocated)
            else value.multiply(BigDecimal.valueOf(weight)).setScale(scale, RoundingMode.DOWN)
            allocated = allocated.add(part)
            part.toDouble()
        }
    }

    /**
     * ISO date after trimming, or null when it does not parse.
     */
    internal fun date(value: String) = runCatching { LocalDate.parse(value.trim()) }.getOrNull()
    /**
     * Accepts H:mm or HH:mm with optional seconds; out-of-range values such as 25:00 fail in
     * LocalTime.of and also give null.
     */
    internal fun time(value: String) = runCatching {
        val trimmed = value.trim()
        require(trimmed.matches(Regex("\\d{1,2}:\\d{2}(?::\\d{2})?")))
        val parts = trimmed.split(':').map(String::toInt)
        LocalTime.of(parts[0], parts[1], parts.getOrElse(2) { 0 })
    }.getOrNull()
    /**
     * Matches a "Trayecto:" label at the start of any line, ignoring case and spacing; its first
     * match splits common notes from driver-specific text.
     */
    private val tripMarker = Regex("(?im)(?:^|\\n)\\s*Trayecto\\s*:")
    /**
     * Strips a trailing "-D3", "-D3-T2" or "-D3-J2" in any case, so a rebuilt reference does not stack stage
     * suffixes.
     */
    private val stageSuffix = Regex("-D\\d+(?:-[TJ]\\d+)?$", RegexOption.IGNORE_CASE)
}
