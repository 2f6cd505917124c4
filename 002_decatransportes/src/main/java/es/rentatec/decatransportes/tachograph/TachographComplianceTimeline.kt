/*
 * Groups tachograph input readings by driver and builds one UTC activity timeline per driver,
 * listing every reading or driver set it refuses along with a reason. prepare runs three passes in
 * order: it merges copies that share a hash, filters readings that lack a usable identity or have
 * too much data, then groups the rest by issuing state and card number. merge turns each driver's
 * days into raw intervals and sweeps their sorted boundaries. It only credits an activity where
 * every closed reading in force agrees.
 */
package es.rentatec.decatransportes.tachograph

import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.TreeMap

/**
 * Construye una línea temporal única por conductor a partir de los originales.
 * Los solapes incompatibles NO se resuelven eligiendo una lectura arbitraria.
 */
object TachographComplianceTimeline {
    /**
     * One accepted driver: the identity taken from the group's first input, all inputs that share
     * the card key, and their merged timeline.
     */
    data class Prepared(
        val identity: CardIdentity,
        val inputs: List<TachoComplianceInput>,
        val timeline: List<TachoComplianceInterval>
    )

    data class Result(
        val drivers: List<Prepared>,
        val excluded: List<TachoComplianceExcluded>
    )

    /**
     * Every rejected input produces one or more entries in excluded rather than being dropped
     * silently. Each hash group is visited in sorted order, so the result is deterministic for a
     * given input set.
     */
    fun prepare(inputs: List<TachoComplianceInput>): Result {
        val excluded = mutableListOf<TachoComplianceExcluded>()
        // Las copias se agrupan por su SHA-256; un mismo hash con contenidos
        // analizados distintos se excluye del cómputo.
        val unique = inputs.groupBy { it.hash.lowercase() }.toSortedMap().flatMap { (hash, copies) ->
            if (!Regex("[0-9a-f]{64}").matches(hash)) {
                // The hash is lowercased before the check, so uppercase hex copies join their
                // lowercase twins, and any length other than 64 hex digits is rejected.
                excluded += TachoComplianceExcluded(
                    hash,
                    "Identificador SHA-256 no válido; no se puede enlazar la evidencia al original."
                )
                return@flatMap emptyList()
            }
            // Copies count as the same only when type, generation, identity and days are all
            // equal, by data class equality. The first copy is kept and its hash rewritten to the
            // lowercased key.
            val semantic = copies.map {
                Semantic(it.overview.type, it.overview.generation, it.overview.identity, it.overview.days)
            }.distinct()
            if (semantic.size == 1) {
                listOf(copies.first().copy(hash = hash))
            } else {
                excluded += TachoComplianceExcluded(
                    hash,
                    "El mismo hash viene acompañado de contenidos analizados distintos; se excluye por contradicción."
                )
                emptyList()
            }
        }

        /**
         * Checks run in order and the first failure records the single exclusion for that input.
         */
        val eligible = unique.filter { input ->
            val identity = input.overview.identity ?: return@filter run {
                excluded += TachoComplianceExcluded(
                    input.hash,
                    "Este original no aporta identidad y actividad de conductor analizables. La unidad de vehículo y la tarjeta de empresa requieren otra lectura."
                )
                false
            }
            val issuer = identity.issuingState
            // Null, 0 and values of 255 or more all fail this range check.
            if (issuer == null || issuer !in 1..254) {
                excluded += TachoComplianceExcluded(
                    input.hash,
                    "País emisor desconocido o no válido; se excluye de la agrupación automática. Consulta este original individualmente y verifica la identidad."
                )
                return@filter false
            }
            // A number such as " ab12cd34ef56gh78 " becomes "AB12CD34EF56GH78" and passes. Names
            // are never used to group when the number fails.
            val numberKey = identity.number.trim().uppercase()
            if (!numberKey.matches(Regex("[A-Z0-9]{16}"))) {
                excluded += TachoComplianceExcluded(
                    input.hash,
                    "Número completo de tarjeta ausente o no válido; no se agrupa por nombre."
                )
                return@filter false
            }
            // The per-input count is taken before the empty-days check. The same 500,000 limit is
            // applied again later to the whole driver group.
            val activitySegments = input.overview.days.sumOf { it.segments.size.toLong() }
            if (input.overview.days.isEmpty()) {
                excluded += TachoComplianceExcluded(input.hash, "Sin días de actividad legibles para analizar.")
                false
            } else if (activitySegments > 500_000L) {
                excluded += TachoComplianceExcluded(
                    input.hash,
                    "Demasiados segmentos para una revisión local segura; divide la selección de originales."
                )
                false
            } else {
                true
            }
        }

        val drivers = mutableListOf<Prepared>()
        /**
         * The !! calls rely on the filter having rejected null identity and issuer. Zero padding
         * makes "007|…" sort before "012|…" for states up to three digits.
         */
        eligible.groupBy { input ->
            val identity = input.overview.identity!!
            "%03d|%s".format(identity.issuingState!!, identity.number.trim().uppercase())
        }.toSortedMap().forEach { (_, group) ->
            val names = group.map { input ->
                val identity = input.overview.identity!!
                normalizedName(identity.surname) to normalizedName(identity.firstNames)
            }.distinct()
            // && binds tighter than ||, and single() is only reached when exactly one name pair
            // exists. The group is excluded if holders disagree or if that one holder has both
            // names blank.
            if (names.size > 1 || names.single().first.isBlank() && names.single().second.isBlank()) {
                for (input in group) {
                    excluded += TachoComplianceExcluded(
                        input.hash,
                        "Identidad incompleta o titulares contradictorios para un mismo número de tarjeta; verifica el emisor y la identidad."
                    )
                }
                return@forEach
            }
            // Inputs that each pass the per-input limit can still exceed it together, and then the
            // whole group is excluded.
            val observedSegments = group.sumOf { input -> input.overview.days.sumOf { it.segments.size.toLong() } }
            if (observedSegments > 500_000L) {
                for (input in group) {
                    excluded += TachoComplianceExcluded(
                        input.hash,
                        "El conjunto del conductor supera el límite de segmentos; divide la selección sin perder el contexto de semanas y descansos."
                    )
                }
                return@forEach
            }
            val days = group.flatMap { it.overview.days }
            // days cannot be empty here, because every eligible input has at least one day, so
            // minOf and maxOf do not throw.
            val oldestDay = days.minOf { it.date }
            val newestDay = days.maxOf { it.date }
            // A span of more than 7,320 days between the oldest and newest dates excludes all of
            // the driver's inputs.
            if (ChronoUnit.DAYS.between(oldestDay, newestDay) > 7_320L) {
                for (input in group) {
                    excluded += TachoComplianceExcluded(
                        input.hash,
                        "El historial abarca más de veinte años; revisa las fechas y divide la selección conservando el contexto."
                    )
                }
                return@forEach
            }
            drivers += Prepared(group.first().overview.identity!!, group, merge(group))
        }
        return Result(drivers, excluded)
    }

    /**
     * Builds possibly overlapping Raw intervals from every day and segment, then splits time at
     * each start and end and decides each piece from the intervals covering it.
     */
    private fun merge(inputs: List<TachoComplianceInput>): List<TachoComplianceInterval> {
        val raw = mutableListOf<Raw>()
        inputs.forEach { input ->
            input.overview.days.forEach { day ->
                val dayStart = day.date.atStartOfDay().toInstant(ZoneOffset.UTC)
                val dayEnd = dayStart.plusSeconds(86_400)
                raw += Raw(
                    start = dayStart,
                    end = dayEnd,
                    activity = TachoActivity.UNKNOWN,
                    hash = input.hash,
                    reason = "Sin actividad cerrada que cubra este intervalo UTC.",
                    crew = false,
                    closed = false,
                    manualEntry = false,
                    unrecordedCardOut = false
                )
                day.segments.forEach { segment ->
                    if (segment.minute !in 0 until 1_440) return@forEach
                    val start = dayStart.plusSeconds(segment.minute * 60L)
                    val endMinute = segment.endMinute
                    // A segment with no end runs to midnight but is not closed, so it never
                    // competes with closed readings and only adds its reason and hash.
                    if (endMinute == null) {
                        raw += Raw(
                            start,
                            dayEnd,
                            TachoActivity.UNKNOWN,
                            input.hash,
                            "Actividad abierta: no se presume su hora de fin.",
                            segment.crew && !segment.manualEntry,
                            closed = false,
                            manualEntry = segment.manualEntry,
                            unrecordedCardOut = false
                        )
                    } else if (endMinute <= segment.minute || endMinute > 1_440) {
                        // For example, minute 600 with endMinute 600 gives a closed UNKNOWN from
                        // 10:00 to midnight. Being closed, it contradicts any known closed
                        // activity overlapping it.
                        raw += Raw(
                            start,
                            dayEnd,
                            TachoActivity.UNKNOWN,
                            input.hash,
                            "Duración de actividad incoherente; requiere revisar el original.",
                            segment.crew,
                            closed = true,
                            manualEntry = false,
                            unrecordedCardOut = false
                        )
                    } else {
                        // Sin tarjeta insertada sólo se acredita la actividad de una
                        // entrada manual de descanso, disponibilidad o trabajo.
                        val manualKnownActivity = !segment.cardInserted &&
                            segment.manualEntry &&
                            segment.activity in setOf(
                                TachoActivity.REST,
                                TachoActivity.AVAILABLE,
                                TachoActivity.WORK
                            )
                        // A manual entry is invalid if the card was inserted or if its activity is
                        // not rest, available or work, for example driving.
                        val invalidManualEntry = segment.manualEntry && !manualKnownActivity
                        // With the card inserted and no manual flag, the recorded activity stands.
                        // With the card out and no manual entry, the result is UNKNOWN.
                        val closedActivity = if (
                            !invalidManualEntry &&
                            (segment.cardInserted || manualKnownActivity)
                        ) segment.activity else TachoActivity.UNKNOWN
                        raw += Raw(
                            start = start,
                            end = dayStart.plusSeconds(endMinute * 60L),
                            activity = closedActivity,
                            hash = input.hash,
                            reason = when {
                                // The first matching case supplies the reason, so an invalid
                                // manual entry is reported ahead of a missing card. Known
                                // activities get an empty reason.
                                invalidManualEntry -> "Entrada manual de actividad no permitida o incoherente; no se computa como actividad conocida."
                                !segment.cardInserted && !manualKnownActivity -> "Tarjeta retirada sin entrada manual conocida: no acredita descanso ni otra actividad."
                                closedActivity == TachoActivity.UNKNOWN -> "Actividad desconocida."
                                else -> ""
                            },
                            crew = segment.crew && !segment.manualEntry,
                            closed = true,
                            manualEntry = segment.manualEntry,
                            unrecordedCardOut = !segment.cardInserted && !segment.manualEntry
                        )
                    }
                }
            }
        }
        // This only returns early when no input contributed any day.
        if (raw.isEmpty()) return emptyList()

        // Keys are sorted instants, and each value holds indexes into raw of the intervals that
        // start or end there.
        val boundaries = TreeMap<Instant, Events>()
        raw.forEachIndexed { index, interval ->
            boundaries.getOrPut(interval.start) { Events() }.starts += index
            boundaries.getOrPut(interval.end) { Events() }.ends += index
        }
        val points = boundaries.keys.toList()
        val activeSet = linkedSetOf<Int>()
        val output = mutableListOf<TachoComplianceInterval>()
        // The last boundary only closes the final piece. Ends are removed before starts are added,
        // so an interval ending at t does not overlap one starting at t.
        for (position in 0 until points.size - 1) {
            val start = points[position]
            val events = boundaries.getValue(start)
            activeSet.removeAll(events.ends.toSet())
            activeSet.addAll(events.starts)
            val end = points[position + 1]
            val activeRaw = activeSet.map { raw[it] }
            val closedActive = activeRaw.filter { it.closed }
            // A known manual entry overrides closed readings that only show the card was out with
            // no manual record.
            val manualKnownCovers = closedActive.any {
                it.manualEntry && it.activity != TachoActivity.UNKNOWN
            }
            val consideredClosed = if (manualKnownCovers) {
                closedActive.filterNot { it.unrecordedCardOut }
            } else {
                closedActive
            }
            // Without closed readings, the open and background intervals still supply hashes and
            // reasons, but the activity ends up UNKNOWN because the considered list is empty.
            val active = consideredClosed.ifEmpty { activeRaw }
            val hashes = active.map { it.hash }.toSet()
            // Rest is paired with crew=false whatever the flag says. Two REST readings with
            // different crew flags agree, while DRIVING with crew and DRIVING without crew give
            // two pairs and therefore UNKNOWN.
            val contradictoryKnown = consideredClosed
                .map { actual -> actual.activity to (actual.activity != TachoActivity.REST && actual.crew) }
                .distinct()
            val activity = if (contradictoryKnown.size == 1) {
                contradictoryKnown.single().first
            } else {
                TachoActivity.UNKNOWN
            }
            val reason = when {
                // Empty only where no raw interval covers the piece, such as between non-adjacent
                // days.
                active.isEmpty() -> "Hueco entre los originales disponibles; no acredita descanso."
                contradictoryKnown.size > 1 -> "Descargas solapadas con actividades o tripulación contradictorias; se excluye el intervalo del cómputo conocido."
                // Distinct non-blank reasons of all active intervals are joined with spaces in
                // order of first appearance.
                activity == TachoActivity.UNKNOWN -> active.map { it.reason }.filter { it.isNotBlank() }.distinct().joinToString(" ")
                else -> ""
            }
            // El descanso nunca cuenta como tripulación; si las lecturas se
            // contradicen, el intervalo queda sin tripulación.
            val crew = contradictoryKnown.singleOrNull()?.second ?: false
            val candidate = TachoComplianceInterval(
                start = start,
                end = end,
                activity = activity,
                sourceHashes = hashes,
                reason = reason,
                crew = crew,
                manualEntry = active.any { it.manualEntry }
            )
            // Neighbouring pieces with equal activity, reason and crew are fused, with their
            // hashes united and manualEntry combined by OR.
            val last = output.lastOrNull()
            if (
                last != null &&
                last.end == start &&
                last.activity == candidate.activity &&
                last.reason == candidate.reason &&
                last.crew == candidate.crew
            ) {
                output[output.lastIndex] = last.copy(
                    end = end,
                    sourceHashes = last.sourceHashes + hashes,
                    manualEntry = last.manualEntry || candidate.manualEntry
                )
            } else {
                output += candidate
            }
        }
        return output
    }

    /**
     * Used only to compare holders: surrounding space is trimmed, runs of whitespace collapse to
     * one space, and the text is uppercased.
     */
    private fun normalizedName(value: String): String = value.trim()
        .replace(Regex("\\s+"), " ")
        .uppercase()

    /**
     * closed marks intervals with a stated end that take part in deciding activity.
     * unrecordedCardOut marks card-out time without a manual entry, which a known manual entry can
     * override.
     */
    private data class Raw(
        val start: Instant,
        val end: Instant,
        val activity: TachoActivity,
        val hash: String,
        val reason: String,
        val crew: Boolean,
        val closed: Boolean,
        val manualEntry: Boolean,
        val unrecordedCardOut: Boolean
    )

    /**
     * Both lists hold indexes into the raw list, not the intervals themselves.
     */
    private data class Events(
        val starts: MutableList<Int> = mutableListOf(),
        val ends: MutableList<Int> = mutableListOf()
    )

    /**
     * The fields whose equality decides whether copies sharing a hash are treated as identical.
     */
    private data class Semantic(
        val type: String,
        val generation: String,
        val identity: CardIdentity?,
        val days: List<TachoDay>
    )
}
