/*
 * Turns a multi-day circuit into per-day PassengerService records and keeps their notes,
 * references and amounts consistent. Drafts come in through defaultLegs or fromDrafts, and
 * dailyDrafts merges them into one service per date. They are checked by errors and dailyErrors,
 * then numbered and priced by create, or matched against the stored circuit by update. Failed
 * checks surface as IllegalArgumentException from require, carrying Spanish user messages. Notes
 * share one layout: free text, then a "Trayecto:" heading, an optional "Itinerario de la jornada:"
 * line and the driver instructions.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.decaLegalKey
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit

object CircuitItinerary {
    /**
     * Matches a trailing "-D<day>" or "-D<day>-T<n>" in any case, so a reference such as "X-D3-T2"
     * is reduced to "X" before create and update append fresh suffixes.
     */
    private val stageSuffix = Regex("-D\\d+(?:-T\\d+)?$", RegexOption.IGNORE_CASE)
    /**
     * Finds a "Trayecto:" heading at the start of any line, with optional leading spaces and any
     * case; its match range splits notes into the shared text before it and the driver
     * instructions after it.
     */
    private val tripMarker = Regex("(?im)(?:^|\\n)\\s*Trayecto\\s*:")
    /**
     * Matches the prefix that stageDetail itself writes (name, then "Jornada d/t", or the "Día d/t
     * · trayecto n" form) so that regenerating a detail replaces that prefix instead of stacking a
     * second one.
     */
    private val generatedStageDetail =
        Regex("^.*? · (?:Día \\d+/\\d+ · trayecto \\d+|Jornada \\d+/\\d+)(?: · |$)")

    /**
     * Builds one blank leg per calendar day from the inclusive range from..to; an unparseable date
     * or a span outside 2..31 days yields an empty list instead of an error.
     */
    fun defaultLegs(template: PassengerService, from: String, to: String): List<PassengerService> {
        val start = date(from) ?: return emptyList()
        val end = date(to) ?: return emptyList()
        // The span is inclusive: the 1st to the 3rd of a month gives 2 + 1 = 3 days, so index runs
        // 0, 1, 2.
        val days = ChronoUnit.DAYS.between(start, end) + 1
        if (days !in 2..31) return emptyList()
        // Only the first day inherits the template's route, stops and loading place with
        // coordinates; later days start with empty route fields, zero km and no notes for the user
        // to fill in.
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
     * Converts planner drafts into services, one per draft, then hands them to dailyDrafts, so the
     * result holds one merged service per date and can throw when same-day drafts disagree.
     */
    fun fromDrafts(
        template: PassengerService,
        drafts: List<CircuitLegPlan>,
    ): List<PassengerService> {
        // Orders by the date text, then by the parsed start time, where unreadable times sort
        // first. The index used below for the loading place is therefore the position after
        // sorting.
        val services = drafts.sortedWith(compareBy<CircuitLegPlan> { it.date }
            .thenBy { time(it.startTime) })
            .mapIndexed { index, leg ->
            newLeg(template).copy(
                date = leg.date,
                origin = leg.origin,
                destination = leg.destination,
                intermediateStops = "",
                startTime = leg.startTime,
                endTime = leg.endTime,
                estimatedKm = leg.km,
                notes = if (leg.loaded) "Con viajeros." else "En vacío.",
                loadingPlace = if (index == 0) template.loadingPlace else "",
                loadingLatitude = if (index == 0) template.loadingLatitude else null,
                loadingLongitude = if (index == 0) template.loadingLongitude else null
            )
        }
        // Legs sharing a date are merged here, so the returned list may be shorter than drafts.
        return dailyDrafts(services)
    }

    /**
     * Collapses the legs of each date into a single service, keeping the earliest leg (after
     * sorting) as the base. It takes its end time and destination from the last leg and its
     * amounts and km as sums over the day. Days come out in first-seen order of the sorted list.
     */
    fun dailyDrafts(legs: List<PassengerService>): List<PassengerService> {
        return sorted(legs)
            .groupBy { it.date.trim() }
            .values.map { dayLegs ->
                val origin = dayLegs.first()
                val destination = dayLegs.last()
                // Merging is only allowed for unsaved legs that share client, vehicle, drivers,
                // passengers and status, because the merged day keeps a single assignment and a
                // single document.
                if (dayLegs.size > 1) {
                    require(dayLegs.all { it.id <= 0L && it.decaDocumentId <= 0L }) {
                        "${origin.date}: los servicios guardados y sus DeCA se conservan por separado."
                    }
                val keys = dayLegs.map(::assignmentKey).distinct()
                require(keys.size == 1) {
                    "${origin.date}: una jornada necesita el mismo cliente, autocar y equipo de conductores."
                }
            }
            // A single day already stored keeps its own service and document.
            if (dayLegs.size == 1 && (origin.id > 0L || origin.decaDocumentId > 0L)) return@map origin
            // Full day route, built from every leg's origin, stops and destination with
            // consecutive duplicates dropped; e.g. A→B then B→C gives "A → B → C".
            val stops = itinerary(dayLegs)
            // A lone leg keeps its notes. Several legs become one block each, made of a "start–end
            // · origin → destination" header, an optional "Recogida:" line and the leg's
            // instructions without old headings. Identical blocks are dropped and the rest are
            // joined by a blank line.
            val rawNotes = if (dayLegs.size == 1) origin.notes else dayLegs.map { leg ->
                val legHeader = "${leg.startTime}–${leg.endTime} · ${leg.origin.trim()} → ${leg.destination.trim()}"
                val loading = leg.loadingPlace.trim().takeIf(String::isNotBlank)?.let { "Recogida: $it" }.orEmpty()
                // Strips the old itinerary line and every "Trayecto:" prefix so that the merged
                // text carries no repeated headings.
                val notes = removeDailyItinerary(leg.notes).replace(Regex("(?im)^\\s*Trayecto\\s*:\\s*"), "").trim()
                listOf(legHeader, loading, notes).filter(String::isNotBlank).joinToString("\n")
            }.distinct().joinToString("\n\n")
            // Adds the heading only when the text has none and is not blank, so the merged notes
            // read as driver instructions for dailyNotes.
            val jornadaNotes = if (tripMarker.find(rawNotes) != null || rawNotes.isBlank())
                rawNotes else "Trayecto:\n$rawNotes"
            // The copy keeps the first leg's id, date, start time, origin and assignment.
            // collectCash is set when any leg of the day collected cash.
            origin.copy(
                endTime = destination.endTime,
                destination = destination.destination,
                intermediateStops = stops,
                estimatedKm = dayLegs.sumOf { it.estimatedKm },
                salePrice = dayLegs.sumOf { it.salePrice },
                fuelCost = dayLegs.sumOf { it.fuelCost },
                tollCost = dayLegs.sumOf { it.tollCost },
                parkingCost = dayLegs.sumOf { it.parkingCost },
                driverCost = dayLegs.sumOf { it.driverCost },
                otherCost = dayLegs.sumOf { it.otherCost },
                notes = dailyNotes(origin.origin, destination.destination, stops, jornadaNotes),
                collectCash = dayLegs.any { it.collectCash }
            )
            }
    }

    /**
     * Validation for the one-service-per-day form. It applies the strict errors check (no
     * incomplete quotes) and requires both boundary dates to have a leg. It then reports each date
     * holding more than one leg.
     */
    fun dailyErrors(
        legs: List<PassengerService>,
        from: String? = null,
        to: String? = null,
    ): List<String> {
        val errors = errors(legs, from, to, allowIncompleteQuote = false).toMutableList()
        // Only checked when both bounds are given; a missing first or last day would lose the
        // departure or the return of the circuit.
        if (from != null && to != null && (legs.none { it.date.trim() == from } || legs.none { it.date.trim() == to })) {
            errors.add("Conserva la primera y la última jornada: indican la salida y el regreso del circuito.")
        }
        // One message per repeated date, listed in first-seen order.
        legs.groupBy { it.date.trim() }.filterValues { it.size > 1 }.keys.forEach { date ->
            errors.add("$date: utiliza una sola jornada e incluye las visitas y el regreso en su itinerario.")
        }
        return errors.distinct()
    }

    /**
     * Rebuilds notes so that the itinerary from origin, stops and destination sits right after the
     * "Trayecto:" heading. Text before the heading is kept in front. When the itinerary is blank,
     * only the old itinerary line is removed.
     */
    fun dailyNotes(origin: String, destination: String, stops: String, notes: String): String {
        val itinerary = itinerary(listOf(PassengerService(
            id = 0,
            origin = origin,
            destination = destination,
            intermediateStops = stops
        )))
        // The old itinerary line is removed first, so calling this again on its own output
        // replaces the line instead of adding a second one.
        val cleanNotes = removeDailyItinerary(notes)
        if (itinerary.isBlank()) return cleanNotes
        val marker = tripMarker.find(cleanNotes)
        // Without a heading, the whole text is treated as shared notes and the new "Trayecto:"
        // block is appended after it.
        val extra = (if (marker == null) cleanNotes else cleanNotes.substring(0, marker.range.first)).trim()
        val trip = if (marker == null) "" else cleanNotes.substring(marker.range.last + 1)
            .replace(Regex("(?im)^\\s*Trayecto\\s*:\\s*"), "")
            .trim()
        // Example: notes "Llevar agua\nTrayecto:\nParar en B", with origin A, stop B and
        // destination C, become "Llevar agua\nTrayecto:\nItinerario de la jornada: A → B →
        // C\nParar en B".
        val jornada = listOf("Trayecto:", "Itinerario de la jornada: $itinerary", trip)
            .filter(String::isNotBlank).joinToString("\n")
        return listOf(extra, jornada).filter(String::isNotBlank).joinToString("\n")
    }

    /**
     * Returns only the driver part of the notes: the text after the first "Trayecto:" heading, or
     * the whole notes when there is none. The itinerary line and any leftover headings are
     * removed.
     */
    fun driverInstructions(notes: String): String {
        val cleanNotes = removeDailyItinerary(notes)
        val marker = tripMarker.find(cleanNotes)
        val text = if (marker == null) cleanNotes else cleanNotes.substring(marker.range.last + 1)
        return text.replace(Regex("(?im)^\\s*Trayecto\\s*:\\s*"), "").trim()
    }

    /**
     * Replaces the driver part of the notes with text and keeps the shared text before the
     * heading. When the original notes have no heading, the result holds only the heading and the
     * new text.
     */
    fun withDriverInstructions(originalNotes: String, text: String): String {
        val cleanNotes = removeDailyItinerary(originalNotes)
        val marker = tripMarker.find(cleanNotes)
        val common = if (marker == null) "" else cleanNotes.substring(0, marker.range.first).trim()
        return listOf(common, "Trayecto:", text.trim())
            .filter(String::isNotBlank).joinToString("\n")
    }

    /**
     * Closes the day back at its origin by appending the reverse leg to the itinerary. Origin A,
     * stop B and destination C give destination A and stops "A → B → C → A", because the repeated
     * C is collapsed.
     */
    fun returnToOrigin(day: PassengerService): PassengerService {
        val origin = day.origin
        val legs = listOf(
            day,
            day.copy(
                origin = day.destination,
                destination = day.origin,
                intermediateStops = ""
            )
        )
        return day.copy(
            destination = origin,
            intermediateStops = itinerary(legs)
        )
    }

    /**
     * Removes every line that begins with "Itinerario de la jornada:", together with its line
     * break, and trims the result.
     */
    private fun removeDailyItinerary(notes: String): String =
        notes.replace(Regex("(?m)^\\s*Itinerario de la jornada:[^\\r\\n]*(?:\\r?\\n|$)"), "").trim()

    /**
     * Flattens legs into one " → " separated route string. The comparison is case-insensitive, so
     * "Madrid" after "madrid" is dropped.
     */
    private fun itinerary(legs: List<PassengerService>): String {
        val stops = mutableListOf<String>()
        // Skips blanks and consecutive repeats of the same stop.
        fun add(value: String) {
            val cleanValue = value.trim()
            if (cleanValue.isNotBlank() && !cleanValue.equals(stops.lastOrNull(), ignoreCase = true)) {
                stops.add(cleanValue)
            }
        }
        legs.forEach { leg ->
            add(leg.origin)
            // Stops may be separated by "→", "->", "·" or line breaks. That lets an itinerary
            // produced here be fed back in as intermediateStops.
            leg.intermediateStops.split(Regex("\\s*(?:→|->|·|[\\r\\n]+)\\s*")).forEach(::add)
            add(leg.destination)
        }
        return stops.joinToString(" → ")
    }

    /**
     * Normalised identity of a leg's assignment. Names are lowercased and tax ids and plates
     * uppercased, so only real differences in client, service type, vehicle, drivers, passengers
     * or status prevent merging.
     */
    private fun assignmentKey(leg: PassengerService): List<String> = listOf(
        leg.clientId.toString(), leg.clientName.trim().lowercase(), leg.clientTaxId.trim().uppercase(),
        leg.serviceType, leg.vehiclePlate.trim().uppercase(),
        leg.driverMembershipId.toString(), leg.driverName.trim().lowercase(), leg.driverTaxId.trim().uppercase(),
        leg.teamDriving.toString(), leg.secondaryDriverMembershipId.toString(),
        leg.secondaryDriverName.trim().lowercase(), leg.secondaryDriverTaxId.trim().uppercase(),
        leg.passengers.toString(), leg.status.name
    )

    /**
     * Collects every problem with the legs as a de-duplicated list of user messages instead of
     * throwing. When allowIncompleteQuote is true, legs that CircuitRelayPlanning allows to be
     * saved as drafts may lack times, origin or destination and are exempt from overlap errors.
     */
    fun errors(
        legs: List<PassengerService>,
        from: String? = null,
        to: String? = null,
        allowIncompleteQuote: Boolean = false,
    ): List<String> {
        val result = mutableListOf<String>()
        if (legs.isEmpty()) result.add("Añade al menos un trayecto al circuito.")
        if (legs.size > 310) result.add("El circuito admite un máximo de 310 tramos.")
        if (legs.filter { it.id > 0 }.groupBy { it.id }.any { it.value.size > 1 }) {
            result.add("Hay un trayecto guardado repetido en el circuito.")
        }
        val dates = legs.mapNotNull { date(it.date) }
        // A given but unreadable from leaves start null and is reported below. Only when from is
        // absent does the earliest leg date stand in.
        val start = from?.let(::date) ?: if (from == null) dates.minOrNull() else null
        // The end is the latest of to (or, without to, of every leg date) and any arrival date
        // from CircuitRelayPlanning.arrival. An overnight leg can therefore stretch the circuit
        // past to.
        val end = (listOfNotNull(to?.let(::date)) + (if (to == null) dates else emptyList()) +
            legs.mapNotNull { CircuitRelayPlanning.arrival(it)?.toLocalDate() }).maxOrNull()
        // Without the inner parentheses, && binds tighter than ||, so this reads as two separate
        // checks: an unreadable from, or an unreadable to.
        if (from != null && start == null || to != null && date(to) == null) {
            result.add("Revisa las fechas inicial y final del circuito.")
        }
        if (start != null && end != null) {
            val days = ChronoUnit.DAYS.between(start, end) + 1
            if (days !in 2..31) result.add("Un circuito debe durar entre 2 y 31 días.")
        }
        legs.forEachIndexed { index, leg ->
            if (leg.isTransferredToCollaborator) return@forEachIndexed
            val n = index + 1
            val date = date(leg.date)
            val begin = time(leg.startTime)
            val finish = time(leg.endTime)
            // Tentative legs get the relaxed checks below; n is the 1-based position in the list
            // as passed in, not after sorting.
            val tentativeQuote = allowIncompleteQuote && CircuitRelayPlanning.saveDraftAllowed(leg)
            if (date == null) result.add("Trayecto $n: indica una fecha válida (AAAA-MM-DD).")
            else if (start != null && end != null && (date.isBefore(start) || date.isAfter(end))) {
                result.add("Trayecto $n: la fecha queda fuera del circuito.")
            }
            // An unreadable time is always an error, except for a tentative leg whose time is
            // blank; a tentative leg with a malformed time still fails.
            if (begin == null && (!tentativeQuote || leg.startTime.isNotBlank()) ||
                finish == null && (!tentativeQuote || leg.endTime.isNotBlank())) {
                result.add("Trayecto $n: revisa las horas de inicio y fin (HH:mm).")
            }
            if (!tentativeQuote && leg.origin.isBlank()) result.add("Trayecto $n: indica el origen.")
            if (!tentativeQuote && leg.destination.isBlank()) result.add("Trayecto $n: indica el destino.")
            CircuitRelayPlanning.teamError(leg, tentativeQuote)?.let {
                result.add("Trayecto $n: $it")
            }
            if (!leg.estimatedKm.isFinite() || leg.estimatedKm < 0.0) {
                result.add("Trayecto $n: los kilómetros deben ser un número positivo o cero.")
            }
            if (leg.loadingPlace.length > 500) result.add("Trayecto $n: el lugar de carga admite hasta 500 caracteres.")
            val lat = leg.loadingLatitude
            val lng = leg.loadingLongitude
            // Each coordinate must be finite and in range (latitude -90..90, longitude -180..180),
            // and both must be present or both absent.
            if (lat?.isFinite() == false || lat != null && lat !in -90.0..90.0 ||
                lng?.isFinite() == false || lng != null && lng !in -180.0..180.0 ||
                (lat == null) != (lng == null)
            ) result.add("Trayecto $n: revisa las coordenadas del lugar de carga.")
        }
        // Overlap errors skip legs handed to a collaborator. When incomplete quotes are allowed,
        // they also skip pairs involving a draft-eligible leg; planningWarnings reports those
        // pairs instead.
        overlappingLegs(legs).forEach { (first, second) ->
            if (legs[first].isTransferredToCollaborator || legs[second].isTransferredToCollaborator) {
                return@forEach
            }
            if (allowIncompleteQuote &&
                (CircuitRelayPlanning.saveDraftAllowed(legs[first]) ||
                    CircuitRelayPlanning.saveDraftAllowed(legs[second]))
            ) {
                return@forEach
            }
            result.add(overlapMessage(first, second))
        }
        return result.distinct()
    }

    /**
     * Returns, as warnings, the overlaps that involve at least one draft-eligible leg, whatever
     * allowIncompleteQuote was given to errors.
     */
    fun planningWarnings(legs: List<PassengerService>): List<String> =
        overlappingLegs(legs).filter { (first, second) ->
            CircuitRelayPlanning.saveDraftAllowed(legs[first]) ||
                CircuitRelayPlanning.saveDraftAllowed(legs[second])
        }.map { (first, second) -> overlapMessage(first, second) }

    private fun overlapMessage(first: Int, second: Int): String =
        "Los trayectos ${first + 1} y ${second + 1} se solapan. Revisa sus horas antes de confirmar."

    /**
     * Lists pairs of original indexes whose intervals from DispatchEngine.interval overlap; legs
     * without an interval are ignored.
     */
    private fun overlappingLegs(legs: List<PassengerService>): List<Pair<Int, Int>> {
        val intervals = legs.mapIndexedNotNull { index, leg ->
            DispatchEngine.interval(leg)?.let { (start, end) -> Triple(start, end, index) }
        }.sortedBy { it.first }
        val result = mutableListOf<Pair<Int, Int>>()
        // After sorting by start, each interval is compared with all earlier-starting ones. A pair
        // overlaps when the later start falls strictly before the earlier end, so back-to-back
        // legs that touch are not reported.
        intervals.forEachIndexed { index, current ->
            intervals.take(index).forEach { previous ->
                if (current.first.isBefore(previous.second)) {
                    result.add(previous.third to current.third)
                }
            }
        }
        return result
    }

    /**
     * Builds the stored legs of a new circuit from unsaved legs: one per day, or every leg as
     * given when preserveLegs is set. Each leg gets a reference, its day number and its share of
     * the template's amounts. Throws on any validation failure.
     */
    fun create(
        template: PassengerService,
        legs: List<PassengerService>,
        groupId: Long,
        name: String,
        from: String,
        to: String,
        preserveLegs: Boolean = false,
    ): List<PassengerService> {
        require(groupId > 0L) { "El circuito necesita un identificador." }
        require(name.isNotBlank()) { "Pon un nombre al circuito." }
        requireValid(legs, from, to, preserveLegs)
        // Only unsaved legs may start a circuit, because each created leg gets a fresh identity
        // and reference.
        require(legs.all { it.id <= 0L && it.decaDocumentId <= 0L }) {
            "Para crear un circuito utiliza jornadas nuevas, sin servicios ni DeCA guardados."
        }
        val start = requireNotNull(date(from))
        // The non-null assertion holds because the list always contains the parsed to date;
        // arrivals may push the end later, which lengthens totalDays.
        val end = (listOf(requireNotNull(date(to))) +
            legs.mapNotNull { CircuitRelayPlanning.arrival(it)?.toLocalDate() }).maxOrNull()!!
        val totalDays = (ChronoUnit.DAYS.between(start, end) + 1).toInt()
        // With preserveLegs the legs stay separate and are only sorted; otherwise they are merged
        // per day and must pass dailyErrors.
        val orderedLegs = if (preserveLegs) sorted(legs) else dailyDrafts(legs)
        val draftErrors = dailyErrors(orderedLegs, from, to)
        // The strict per-day check is skipped with preserveLegs, because several legs may then
        // share a date.
        require(preserveLegs || draftErrors.isEmpty()) { draftErrors.joinToString("\n") }
        // Relay drafts carry no share of the circuit amounts.
        val weights = if (preserveLegs && orderedLegs.any { it.relayDraft }) {
            // At least one non-relay leg must receive the sale price, unless the price is zero.
            val billable = orderedLegs.filterNot { it.relayDraft }
            require(billable.isNotEmpty() || template.salePrice == 0.0) {
                "Conserva al menos un tramo original para el importe del circuito."
            }
            // Weights are computed over billable legs only, then spread back in order, so relay
            // drafts get 0.0 and divide puts no amount on them.
            val balanced = weights(billable)
            var next = 0
            orderedLegs.map { leg -> if (leg.relayDraft) 0.0 else balanced[next++] }
        } else weights(orderedLegs)
        val sale = divide(template.salePrice, weights)
        val fuel = divide(template.fuelCost, weights)
        val toll = divide(template.tollCost, weights)
        val parking = divide(template.parkingCost, weights)
        val driver = divide(template.driverCost, weights)
        val other = divide(template.otherCost, weights)
        // A template km total is split over the legs at 3 decimals; otherwise each leg keeps its
        // own estimatedKm.
        val km = if (template.estimatedKm > 0.0) divide(template.estimatedKm, weights, 3)
            else orderedLegs.map { it.estimatedKm }
        // Template "CIR-D2-T1" yields base "CIR". A leg on day 3 then becomes "CIR-D3", or
        // "CIR-D3-T4" with preserveLegs when it is the fourth leg overall.
        val reference = template.reference.trim().replace(stageSuffix, "").trimEnd('-')
        return orderedLegs.mapIndexed { index, leg ->
            val n = (ChronoUnit.DAYS.between(start, requireNotNull(date(leg.date))) + 1).toInt()
            val sharedNotes = template.notes.trim()
            val legInstructions = driverInstructions(leg.notes)
            // When a leg's instructions already start with the template notes, that prefix is
            // removed so that the shared notes appear only once in the rebuilt text.
            val distinctInstructions = if (sharedNotes.isNotBlank() &&
                (legInstructions == sharedNotes ||
                    legInstructions.startsWith(sharedNotes + "\n"))
            ) legInstructions.removePrefix(sharedNotes).trim() else legInstructions
            // The client, contact and passenger fields that route copies are overwritten from the
            // template below. copyAssignment therefore affects only service type, vehicle and
            // drivers.
            route(newLeg(template), leg, allowIncomplete = preserveLegs &&
                CircuitRelayPlanning.saveDraftAllowed(leg), copyAssignment = preserveLegs).copy(
            reference = if (preserveLegs) "$reference-D$n-T${index + 1}" else "$reference-D$n",
            clientId = template.clientId,
            clientName = template.clientName,
            clientTaxId = template.clientTaxId,
            contactName = template.contactName,
            contactPhone = template.contactPhone,
            passengers = template.passengers,
            tripGroupId = groupId,
            tripName = name.trim(),
            tripDay = n,
            tripTotalDays = totalDays,
            details = stageDetail(name, n, totalDays, template.details),
            salePrice = sale[index],
            fuelCost = fuel[index],
            tollCost = toll[index],
            parkingCost = parking[index],
            driverCost = driver[index],
            otherCost = other[index],
            estimatedKm = km[index],
            collectCash = template.collectCash &&
                (sale[index] > 0.0 ||
                    !leg.relayDraft && CircuitRelayPlanning.saveDraftAllowed(leg)),
            notes = dailyNotes(
                leg.origin,
                leg.destination,
                leg.intermediateStops,
                listOf(
                    sharedNotes,
                    if (distinctInstructions.isBlank()) "" else "Trayecto:\n$distinctInstructions"
                ).filter(String::isNotBlank).joinToString("\n")
            ),
            relayDraft = false
        )
        }
    }

    /**
     * Works out the circuit's from..to dates as ISO text. It uses the new legs' dates, or the
     * stored legs' dates when no new date parses, widened by the stored day numbering and by
     * arrivals.
     */
    fun range(existing: List<PassengerService>, legs: List<PassengerService>): Pair<String, String> {
        val legDates = legs.mapNotNull { date(it.date) }
        val dates = legDates.ifEmpty { existing.mapNotNull { date(it.date) } }
        require(dates.isNotEmpty()) { "El circuito necesita al menos una fecha válida." }
        // Each stored leg with a valid day number implies a whole range. That range is used only
        // when all such legs agree on exactly one; otherwise it is ignored.
        val declaredRanges = existing.mapNotNull { item ->
            val itemDate = date(item.date)
            if (itemDate == null || item.tripTotalDays !in 2..31 ||
                item.tripDay !in 1..item.tripTotalDays
            ) return@mapNotNull null
            // A stored leg dated the 10th as day 3 of 5 gives a range from the 8th to the 12th.
            val start = itemDate.minusDays((item.tripDay - 1).toLong())
            start to start.plusDays((item.tripTotalDays - 1).toLong())
        }.distinct().takeIf { it.size == 1 }.orEmpty()
        // The non-null assertions rely on the earlier require that dates is not empty.
        val start = (dates + declaredRanges.map { it.first }).minOrNull()!!
        val end = (dates + declaredRanges.map { it.second } +
            legs.mapNotNull { CircuitRelayPlanning.arrival(it)?.toLocalDate() }).maxOrNull()!!
        return start.toString() to end.toString()
    }

    /**
     * Reconciles an edited leg list with the stored circuit. Stored legs may not be removed or
     * moved to another circuit. Locked legs come back untouched and new legs get fresh references.
     * Sale prices are kept or redistributed, and stored legs with a document are flagged for a
     * document update when their legal data changed.
     */
    fun update(
        existing: List<PassengerService>,
        legs: List<PassengerService>,
        name: String,
        totalPrice: Double? = null,
        allowIncompleteQuote: Boolean = false,
    ): List<PassengerService> {
        require(existing.isNotEmpty()) { "No se encontró el circuito original." }
        require(name.isNotBlank()) { "Pon un nombre al circuito." }
        val (from, to) = range(existing, legs)
        requireValid(legs, from, to, allowIncompleteQuote)
        // Keyed by id; the following check fails when two stored legs share an id.
        val original = existing.associateBy { it.id }
        require(existing.all { it.id > 0L } && original.size == existing.size) {
            "El circuito original contiene identificadores inválidos."
        }
        require(existing.map { it.tripGroupId }.distinct().size == 1 &&
            existing.first().tripGroupId > 0L
        ) { "Los trayectos deben pertenecer al mismo circuito." }
        // Legs with a positive id must belong to this circuit; new legs carry id 0 or less.
        require(legs.all { it.id <= 0L || original.containsKey(it.id) }) {
            "Un trayecto pertenece a otro circuito."
        }
        // Every stored id must still be present, because stored legs back historical documents.
        require(original.keys.all { id -> legs.any { it.id == id } }) {
            "Conserva los trayectos guardados del circuito; sus documentos históricos deben mantenerse."
        }
        // Legs that CircuitRelayPlanning reports as not editable must arrive exactly equal to
        // their stored copy.
        require(legs.none { leg ->
            val old = original[leg.id]
            old != null && !CircuitRelayPlanning.editable(old) && leg != old
        }) { "Los tramos iniciados o finalizados conservan su planificación." }
        val orderedLegs = sorted(legs)
        val start = requireNotNull(date(from))
        val totalDays = (ChronoUnit.DAYS.between(start, requireNotNull(date(to))) + 1).toInt()
        // The earliest stored leg serves as template for new legs, the base reference and the
        // group id; ties are broken by day number, then id.
        val template = existing.minWith(compareBy<PassengerService> { it.date }
            .thenBy { it.tripDay }
            .thenBy { it.id })
        // A circuit counts as quote-based only when every stored leg carries the same positive
        // accepted quote id.
        val wholeCircuitFromQuote = template.acceptedQuoteId > 0L &&
            existing.all { it.acceptedQuoteId == template.acceptedQuoteId }
        if (wholeCircuitFromQuote && totalPrice != null) {
            // Totals are compared at two decimals, HALF_UP, so 100.004 matches a stored total of
            // 100.00.
            val requested = BigDecimal.valueOf(totalPrice).setScale(2, RoundingMode.HALF_UP)
            val accepted = existing.fold(BigDecimal.ZERO) { acc, item ->
                acc + BigDecimal.valueOf(item.salePrice).setScale(2, RoundingMode.HALF_UP)
            }
            require(requested == accepted) {
                "El circuito conserva el precio global del presupuesto aceptado."
            }
        }
        val weights = weights(orderedLegs)
        val originalTotal = existing.fold(BigDecimal.ZERO) { acc, item ->
            acc + BigDecimal.valueOf(item.salePrice).setScale(2, RoundingMode.HALF_UP)
        }
        val editorTotal = totalPrice?.let { BigDecimal.valueOf(it).setScale(2, RoundingMode.HALF_UP) }
        // A price counts as changed only when it differs from the stored total at cent precision,
        // and that requires every stored leg to be editable.
        val changedPrice = !wholeCircuitFromQuote && totalPrice != null && editorTotal != originalTotal
        if (changedPrice) {
            require(existing.all { CircuitRelayPlanning.editable(it) }) {
                "El precio de tramos ya iniciados o finalizados se conserva."
            }
        }
        // Without a price change, stored legs keep their own sale price and new legs get 0.0; the
        // circuit total then stays as stored.
        val sale = if (changedPrice) divide(requireNotNull(totalPrice), weights)
            else orderedLegs.map { original[it.id]?.salePrice ?: 0.0 }
        // Holds the stored references in uppercase so that new suffixes never collide with
        // existing ones regardless of case.
        val usedReferences = existing.map { it.reference.uppercase() }.toMutableSet()
        val baseReference = template.reference.trim().replace(stageSuffix, "").trimEnd('-')
        return orderedLegs.mapIndexed { index, leg ->
            val old = original[leg.id]
            val n = (ChronoUnit.DAYS.between(start, requireNotNull(date(leg.date))) + 1).toInt()
            // New legs get the first free "-D<day>" reference, then "-T<n>" variants.
            val assignedReference = old?.reference ?: run {
                var suffix = 1
                var candidate = "$baseReference-D$n"
                // If "X-D2" is taken, the next candidate is "X-D2-T2", then "-T3" and so on; every
                // reference chosen is recorded so that later new legs skip it.
                while (candidate.uppercase() in usedReferences) {
                    suffix++
                    candidate = "$baseReference-D$n-T$suffix"
                }
                usedReferences.add(candidate.uppercase())
                candidate
            }
            // New legs start from the template's data, marked as a quote when the edited leg is a
            // quote and as planned otherwise.
            val route = old ?: newLeg(template).copy(
                    status = if (leg.status == PassengerServiceStatus.QUOTE) PassengerServiceStatus.QUOTE
                        else PassengerServiceStatus.PLANNED
            )
            // A locked stored leg is returned as stored, ignoring price shares, notes and flags.
            if (old != null && !CircuitRelayPlanning.editable(old)) return@mapIndexed old
            // Here the client, contact, passengers, vehicle and drivers all come from the edited
            // leg.
            val assignedRoute = route(route, leg,
                allowIncomplete = allowIncompleteQuote &&
                    CircuitRelayPlanning.saveDraftAllowed(leg), copyAssignment = true)
            // Stored legs keep their detail. New legs of a quote-based circuit get none; other new
            // legs get a regenerated stage detail from the leg's own detail or the template's.
            val assignedDetails = old?.details ?: if (wholeCircuitFromQuote) "" else {
                val source = leg.details.takeIf(String::isNotBlank) ?: template.details
                stageDetail(name, n, totalDays, source)
            }
            // Costs other than sale are kept from the stored leg, or zero for new ones. Notes are
            // rebuilt only for a date holding a single leg outside a quote-based circuit. Cash
            // collection survives only on stored legs that had it and still have a price or are
            // draft-eligible.
            assignedRoute.copy(
                reference = assignedReference,
                tripGroupId = template.tripGroupId,
                tripName = name.trim(),
                tripDay = n,
                tripTotalDays = totalDays,
                details = assignedDetails,
                salePrice = sale[index],
                fuelCost = old?.fuelCost ?: 0.0,
                tollCost = old?.tollCost ?: 0.0,
                parkingCost = old?.parkingCost ?: 0.0,
                driverCost = old?.driverCost ?: 0.0,
                otherCost = old?.otherCost ?: 0.0,
                notes = if (wholeCircuitFromQuote) leg.notes
                    else if (orderedLegs.count { it.date.trim() == leg.date.trim() } == 1)
                        dailyNotes(leg.origin, leg.destination, leg.intermediateStops, leg.notes)
                    else leg.notes,
                collectCash = old?.collectCash == true &&
                    (sale[index] > 0.0 || CircuitRelayPlanning.saveDraftAllowed(leg)),
                relayDraft = false
            ).let { updated ->
                updated.copy(
                    decaNeedsUpdate = old != null && old.decaDocumentId > 0 &&
                        (old.decaNeedsUpdate || decaLegalKey(old) != decaLegalKey(updated))
                )
            }
        }
    }

    /**
     * Rebuilds "name · Jornada d/t · rest". Detail "Ruta · Jornada 1/3 · Grupo" with name "Ruta",
     * day 2 of 3, becomes "Ruta · Jornada 2/3 · Grupo".
     */
    private fun stageDetail(name: String, day: Int, totalDays: Int, detail: String): String {
        val commonDetail = generatedStageDetail.replaceFirst(detail.trim(), "").trim()
        return listOf(name.trim(), "Jornada $day/$totalDays", commonDetail)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
    }

    /**
     * Copies the route from leg onto base. Date and times are normalised through date and time, so
     * "8:05" becomes "08:05", and an unreadable value throws unless allowIncomplete lets a blank
     * time through. Coordinates are kept only for a new base or an unchanged loading place, so a
     * saved service whose place text changes loses them. With copyAssignment, client and crew also
     * come from leg.
     */
    private fun route(
        base: PassengerService,
        leg: PassengerService,
        allowIncomplete: Boolean = false,
        copyAssignment: Boolean = false,
    ) = base.copy(
        date = requireNotNull(date(leg.date)).toString(),
        startTime = if (allowIncomplete && leg.startTime.isBlank()) "" else requireNotNull(time(leg.startTime)).toString(),
        endTime = if (allowIncomplete && leg.endTime.isBlank()) "" else requireNotNull(time(leg.endTime)).toString(),
        origin = leg.origin.trim(),
        destination = leg.destination.trim(),
        intermediateStops = leg.intermediateStops.trim(),
        loadingPlace = leg.loadingPlace.trim(),
        loadingLatitude = leg.loadingLatitude
            .takeIf { base.id <= 0L || base.loadingPlace.trim() == leg.loadingPlace.trim() },
        loadingLongitude = leg.loadingLongitude
            .takeIf { base.id <= 0L || base.loadingPlace.trim() == leg.loadingPlace.trim() },
        estimatedKm = leg.estimatedKm,
        clientId = if (copyAssignment) leg.clientId else base.clientId,
        clientName = if (copyAssignment) leg.clientName else base.clientName,
        clientTaxId = if (copyAssignment) leg.clientTaxId else base.clientTaxId,
        contactName = if (copyAssignment) leg.contactName else base.contactName,
        contactPhone = if (copyAssignment) leg.contactPhone else base.contactPhone,
        passengers = if (copyAssignment) leg.passengers else base.passengers,
        serviceType = if (copyAssignment) leg.serviceType else base.serviceType,
        vehiclePlate = if (copyAssignment) leg.vehiclePlate else base.vehiclePlate,
        driverMembershipId = if (copyAssignment) leg.driverMembershipId else base.driverMembershipId,
        driverName = if (copyAssignment) leg.driverName else base.driverName,
        driverTaxId = if (copyAssignment) leg.driverTaxId else base.driverTaxId,
        teamDriving = if (copyAssignment) leg.teamDriving else base.teamDriving,
        secondaryDriverMembershipId = if (copyAssignment) {
            // Without team driving, the secondary driver fields are cleared instead of copied.
            if (leg.teamDriving) leg.secondaryDriverMembershipId else 0
        } else base.secondaryDriverMembershipId,
        secondaryDriverName = if (copyAssignment) {
            if (leg.teamDriving) leg.secondaryDriverName.orEmpty() else ""
        } else base.secondaryDriverName,
        secondaryDriverTaxId = if (copyAssignment) {
            if (leg.teamDriving) leg.secondaryDriverTaxId.orEmpty() else ""
        } else base.secondaryDriverTaxId
    )

    // Copy of the template without its identity, document and sharing state.
    private fun newLeg(template: PassengerService) = template.copy(
        id = 0, reference = "", decaDocumentId = 0,
            decaNeedsUpdate = false, originalServiceExternalId = "",
            dispatchDirection = "pending", outboundServiceExternalId = "",
            returnServiceExternalId = "", externalUuid = "", replacementGroupId = 0,
            reliefNeed = false, shareTokens = emptyList(),
            shareActiveToken = "", shareManagementToken = "",
            isTransferredToCollaborator = false, forceAppleReminder = false,
            relayDraft = false, feedbackSynced = false,
            collaborationId = 0, collaborationOwnerId = 0,
            createdAt = "", originalCreatedAt = ""
    )

    /**
     * Turns the errors list into one IllegalArgumentException whose message joins all errors with
     * line breaks.
     */
    private fun requireValid(
        legs: List<PassengerService>,
        from: String? = null,
        to: String? = null,
        allowIncompleteQuote: Boolean = false,
    ) {
        val validationErrors = errors(legs, from, to, allowIncompleteQuote)
        require(validationErrors.isEmpty()) { validationErrors.joinToString("\n") }
    }

    /**
     * Dates are compared as text, so ISO dates sort chronologically. Times are parsed first, so
     * one-digit hours also sort chronologically. Blank or unreadable times come first.
     */
    private fun sorted(legs: List<PassengerService>) = legs.sortedWith(compareBy<PassengerService> { it.date }
        .thenBy { time(it.startTime) }
        .thenBy { time(it.endTime) })

    /**
     * Splits by km share: legs of 100 km and 300 km weigh 0.25 and 0.75. A zero or non-finite
     * total falls back to equal shares, and an empty list yields an empty list.
     */
    private fun weights(legs: List<PassengerService>): List<Double> {
        val total = legs.sumOf { it.estimatedKm }
        return if (total > 0.0 && total.isFinite()) {
            legs.map { it.estimatedKm / total }
        } else {
            List(legs.size) { 1.0 / legs.size }
        }
    }

    private fun divideEqually(total: Double, count: Int): List<Double> {
        val amount = BigDecimal.valueOf(total).setScale(2, RoundingMode.HALF_UP)
        val each = amount.divide(BigDecimal.valueOf(count.toLong()), 2, RoundingMode.DOWN)
        return List(count) { index ->
            (if (index == count - 1) amount - each * BigDecimal.valueOf((count - 1).toLong()) else each).toDouble()
        }
    }

    /**
     * Splits total by weights at the given scale so that the parts add up exactly to the rounded
     * total. Each part is rounded down, and the last positive-weight entry takes the remainder.
     * For 100.00 over three equal weights this gives 33.33, 33.33 and 33.34. Zero-weight entries
     * get 0.
     */
    private fun divide(total: Double, weights: List<Double>, scale: Int = 2): List<Double> {
        require(total.isFinite() && total >= 0.0) {
            "Los importes y kilómetros deben ser positivos o cero."
        }
        val rawTotal = BigDecimal.valueOf(total).setScale(scale, RoundingMode.HALF_UP)
        // The last leg with a positive weight absorbs the rounding remainder.
        val residualIndex = weights.indexOfLast { it > 0.0 }
        // A non-zero amount needs at least one positive weight; all-zero weights are only accepted
        // for a zero total.
        require(rawTotal.signum() == 0 || residualIndex >= 0) {
            "El importe necesita un tramo de destino."
        }
        var assigned = BigDecimal.ZERO
        return weights.mapIndexed { index, weight ->
            val amount = if (index == residualIndex) {
                rawTotal - assigned
            } else {
                (rawTotal * BigDecimal.valueOf(weight))
                    .setScale(scale, RoundingMode.DOWN)
            }
            assigned += amount
            amount.toDouble()
        }
    }

    /**
     * ISO yyyy-MM-dd after trimming, or null when unreadable.
     */
    internal fun date(value: String) = runCatching { LocalDate.parse(value.trim()) }.getOrNull()
    /**
     * Accepts H:mm or HH:mm with optional :ss after trimming. Out-of-range values such as "25:00"
     * make LocalTime.of throw, which gives null, as does a one-digit minute.
     */
    internal fun time(value: String): LocalTime? = runCatching {
        val raw = value.trim()
        require(Regex("\\d{1,2}:\\d{2}(?::\\d{2})?").matches(raw))
        val parts = raw.split(':').map(String::toInt)
        LocalTime.of(parts[0], parts[1], parts.getOrElse(2) { 0 })
    }.getOrNull()
}
