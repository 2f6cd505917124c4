/*
 * Reviews each driver's activity timeline against driving, break, rest and working-time limits,
 * and builds a report. evaluate takes the per-driver timelines from
 * TachographComplianceTimeline.prepare, fills holes with unknown intervals that have no source,
 * and passes each timeline to issues. issues groups rest and unknown time into Rest runs and runs
 * its checks one after another into a shared list. The break and rest checks measure a limit once
 * with unknown time included and once with recorded rest only: failing the first gives a possible
 * infringement, and failing only the second gives a review notice. coverage then reduces each
 * rule's issues to one status.
 */
package es.rentatec.decatransportes.tachograph

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * Driving-time, break, rest and working-time review of each driver's merged timeline
 * (Regulation (EC) 561/2006 and Directive 2002/15/EC). Time without data is never counted as
 * rest: a limit that is met only when unknown time is taken as rest gives a review notice, not a
 * possible infringement.
 */
object TachographCompliance {
    private const val REGULATION = "https://eur-lex.europa.eu/legal-content/ES/TXT/?uri=CELEX:02006R0561-20240522"
    private const val DIRECTIVE = "https://eur-lex.europa.eu/legal-content/ES/TXT/?uri=CELEX:32002L0015"

    /** Rule id to title and source, in the order the coverage list shows them. */
    val rules: Map<String, Pair<String, String>> = linkedMapOf(
        "DRIVING_BREAK" to ("Pausa tras 4 h 30 min de conducción" to "$REGULATION#art_7"),
        "DAILY_DRIVING" to ("Conducción diaria máxima de 10 h" to "$REGULATION#art_6"),
        "DAILY_EXTENSION" to ("Ampliaciones a 10 h: como máximo dos por semana" to "$REGULATION#art_6"),
        "WEEKLY_DRIVING" to ("Conducción semanal máxima de 56 h" to "$REGULATION#art_6"),
        "FORTNIGHT_DRIVING" to ("Conducción máxima de 90 h en dos semanas consecutivas" to "$REGULATION#art_6"),
        "DAILY_REST" to ("Descanso diario dentro de cada periodo de 24 h" to "$REGULATION#art_8"),
        "REDUCED_DAILY_REST" to ("Como máximo tres descansos diarios reducidos entre descansos semanales" to "$REGULATION#art_8"),
        "WEEKLY_REST" to ("Descanso semanal tras seis periodos de 24 h" to "$REGULATION#art_8"),
        "WEEKLY_REST_COMPENSATION" to ("Compensación de descansos semanales reducidos" to "$REGULATION#art_8"),
        "WORK_BREAK" to ("Pausas de la jornada de trabajo (30/45 min)" to "$DIRECTIVE#art_5"),
        "WEEKLY_WORK" to ("Tiempo de trabajo semanal máximo de 60 h" to "$DIRECTIVE#art_4"),
        "WORK_AVERAGE" to ("Media de 48 h de trabajo semanal" to "$DIRECTIVE#art_4"),
    )

    /**
     * total spans start to end, unknown time included; known counts only REST minutes; hashes
     * merges the source hashes of every part.
     */
    private data class Rest(val start: Instant, val end: Instant, val known: Long, val hashes: Set<String>) {
        val total: Long get() = Duration.between(start, end).toMinutes()
    }

    fun evaluate(inputs: List<TachoComplianceInput>, options: TachoComplianceOptions = TachoComplianceOptions()): TachoComplianceReport {
        val prepared = TachographComplianceTimeline.prepare(inputs)
        val continuity = mutableListOf<String>()
        val drivers = prepared.drivers.map { driver ->
            val timeline = filled(driver.timeline)
            // Only unknown stretches of 24 h or more with no source hashes, such as filled holes,
            // become continuity notes, dated in the calendar zone.
            timeline.filter { it.activity == TachoActivity.UNKNOWN && it.sourceHashes.isEmpty() && it.minutes >= 1_440 }.forEach {
                continuity += "${driver.identity.displayName} (${driver.identity.maskedNumber}): sin originales entre " +
                    "${it.start.atZone(options.calendarZone).toLocalDate()} y ${it.end.atZone(options.calendarZone).toLocalDate()}."
            }
            val issues = issues(timeline, options)
            // knownMinutes and unknownMinutes are split by activity alone, using each interval's
            // minutes.
            TachoDriverComplianceReport(
                identity = driver.identity,
                timeline = timeline,
                issues = issues,
                rules = rules.map { (id, rule) -> coverage(id, rule, issues.filter { it.ruleId == id }) },
                knownMinutes = timeline.filter { it.activity != TachoActivity.UNKNOWN }.sumOf { it.minutes },
                unknownMinutes = timeline.filter { it.activity == TachoActivity.UNKNOWN }.sumOf { it.minutes },
                sourceHashes = driver.inputs.map { it.hash }.toSet(),
            )
        }
        val warnings = mutableListOf(
            "Revisión orientativa a partir de los originales disponibles. No sustituye el análisis de una persona ni acredita cumplimiento.",
        )
        // Under this policy issue() also never raises POSSIBLE_INFRINGEMENT, which this warning
        // explains.
        if (options.policy == TachoCompliancePolicy.UNKNOWN) {
            warnings += "Régimen sin confirmar: los posibles incumplimientos se muestran como avisos que revisar."
        }
        return TachoComplianceReport(drivers, prepared.excluded, warnings, options, continuity)
    }

    /** Holes between originals become unknown intervals with no source. */
    private fun filled(timeline: List<TachoComplianceInterval>): List<TachoComplianceInterval> {
        val out = mutableListOf<TachoComplianceInterval>()
        timeline.sortedBy { it.start }.forEach { interval ->
            val last = out.lastOrNull()
            // A gap is inserted only when the previous interval ends before the next one starts;
            // touching or overlapping intervals are kept as they are. Example: 08:00–10:00 and
            // 11:00–12:00 gain an unknown 10:00–11:00.
            if (last != null && last.end < interval.start) {
                out += TachoComplianceInterval(last.end, interval.start, TachoActivity.UNKNOWN, emptySet(), "Periodo sin cobertura en los originales disponibles.")
            }
            out += interval
        }
        return out
    }

    private fun coverage(id: String, rule: Pair<String, String>, issues: List<TachoComplianceIssue>): TachoComplianceRuleCoverage {
        // The worst severity wins, so one possible infringement marks the whole rule even if its
        // other issues are only reviews.
        val status = when {
            issues.any { it.severity == TachoComplianceSeverity.POSSIBLE_INFRINGEMENT } -> TachoComplianceRuleStatus.POSSIBLE_INFRINGEMENT
            issues.isNotEmpty() -> TachoComplianceRuleStatus.REVIEW_REQUIRED
            else -> TachoComplianceRuleStatus.NO_THRESHOLD_EXCEEDED
        }
        // The explanation counts every issue of the rule, reviews included.
        val explanation = when (status) {
            TachoComplianceRuleStatus.NO_THRESHOLD_EXCEEDED -> "Sin avisos en los datos disponibles; los periodos sin dato no se han supuesto descanso."
            else -> "${issues.size} avisos en el periodo analizado."
        }
        return TachoComplianceRuleCoverage(id, rule.first, status, explanation, rule.second)
    }

    /**
     * Clips each matching interval to the window and sums whole minutes. Example: DRIVE
     * 09:30–12:00 over a 10:00–11:00 window gives 60.
     */
    private fun minutes(timeline: List<TachoComplianceInterval>, from: Instant, to: Instant, vararg activities: TachoActivity): Long =
        timeline.filter { it.activity in activities && it.end > from && it.start < to }
            .sumOf { Duration.between(maxOf(it.start, from), minOf(it.end, to)).toMinutes() }

    /** Consecutive rest and unknown time, with the minutes actually recorded as rest. */
    private fun rests(timeline: List<TachoComplianceInterval>): List<Rest> {
        val out = mutableListOf<Rest>()
        var current: Rest? = null
        for (interval in timeline) {
            // Any other activity closes the current run. Example: REST 30 min then UNKNOWN 20 min
            // form one Rest with total 50 and known 30.
            if (interval.activity == TachoActivity.REST || interval.activity == TachoActivity.UNKNOWN) {
                val known = if (interval.activity == TachoActivity.REST) interval.minutes else 0
                current = current?.copy(end = interval.end, known = current.known + known, hashes = current.hashes + interval.sourceHashes)
                    ?: Rest(interval.start, interval.end, known, interval.sourceHashes)
            } else {
                current?.let { out += it }
                current = null
            }
        }
        current?.let { out += it }
        return out
    }

    private fun issues(timeline: List<TachoComplianceInterval>, options: TachoComplianceOptions): List<TachoComplianceIssue> {
        if (timeline.isEmpty()) return emptyList()
        val zone = options.calendarZone
        val end = timeline.last().end
        val rests = rests(timeline)
        val out = mutableListOf<TachoComplianceIssue>()
        fun issue(
            id: String, possible: Boolean, explanation: String, start: Instant?, stop: Instant?,
            observed: Long?, limit: Long?, hashes: Set<String> = emptySet(),
        ) {
            // possible becomes an infringement only under a confirmed policy; otherwise every
            // issue is a review.
            val severity = if (possible && options.policy != TachoCompliancePolicy.UNKNOWN) {
                TachoComplianceSeverity.POSSIBLE_INFRINGEMENT
            } else TachoComplianceSeverity.REVIEW_REQUIRED
            // When no hashes are given, the sources are those of the intervals overlapping
            // start..stop; with a null bound the set is empty.
            val sources = hashes.ifEmpty {
                timeline.filter { start != null && stop != null && it.end > start && it.start < stop }.flatMap { it.sourceHashes }.toSet()
            }
            // getValue throws for an id that isn't a key of rules, so every check must use one of
            // the listed ids.
            out += TachoComplianceIssue(id, severity, rules.getValue(id).first, explanation, start, stop, observed, limit, rules.getValue(id).second, sources)
        }

        // Breaks: 45 min after at most 4 h 30 min of driving, or 15 min followed by 30 min.
        var driving = 0L
        var stretchStart: Instant? = null
        var firstPart = false
        var index = 0
        while (index < timeline.size) {
            val interval = timeline[index]
            if (interval.activity == TachoActivity.REST || interval.activity == TachoActivity.UNKNOWN) {
                // The Rest containing this interval is the whole run it belongs to, so a break is
                // judged by its full length and not by its first piece.
                val rest = rests.first { !it.start.isAfter(interval.start) && it.end > interval.start }
                // A break qualifies at 45 min, or at 30 min after an earlier 15-minute part.
                // Example: 200 min of driving, a 20-min rest (first part), 80 min more, then 35
                // min: 35 ≥ 30 qualifies, and 280 > 270 gives a possible infringement.
                if (rest.total >= 45 || firstPart && rest.total >= 30) {
                    if (driving > 270) issue("DRIVING_BREAK", true, "Conducción acumulada sin una pausa suficiente (45 min, o 15 + 30 min).", stretchStart, rest.start, driving, 270)
                    else if (driving > 0 && rest.known < 45 && !(firstPart && rest.known >= 30)) issue("DRIVING_BREAK", false, "La pausa solo se alcanza contando tiempo sin dato; confirma la actividad de esos periodos.", stretchStart, rest.end, driving, 270)
                    driving = 0; stretchStart = null; firstPart = false
                } else if (rest.total >= 15) firstPart = true
                // Jumps past the whole rest run so its later pieces aren't seen again; when
                // nothing starts after it, the loop ends.
                index = timeline.indexOfFirst { it.start >= rest.end }.let { if (it < 0) timeline.size else it }
                continue
            }
            if (interval.activity == TachoActivity.DRIVE) {
                if (stretchStart == null) stretchStart = interval.start
                driving += interval.minutes
            }
            index++
        }
        // Driving still open at the end of the timeline is checked up to its last instant.
        if (driving > 270) issue("DRIVING_BREAK", true, "Conducción acumulada sin una pausa suficiente (45 min, o 15 + 30 min).", stretchStart, end, driving, 270)

        // Daily rest: within 24 h of the end of each daily rest, 11 h (or 9 h reduced, or 3 h + 9 h).
        val daily = rests.filter { it.total >= 540 }
        // daily holds the rests of at least 9 h; reducedAt collects the end of each one that is
        // followed by a reduced daily rest, for the count between weekly rests.
        val reducedAt = mutableListOf<Instant>()
        for (previous in daily) {
            val windowEnd = previous.end.plus(Duration.ofHours(24))
            // A window running past the end of the timeline isn't judged, and since rests are in
            // time order, no later one could be either.
            if (windowEnd > end) break
            // Each rest overlapping the window is clipped to it and paired as (clipped length,
            // recorded REST minutes). The previous rest itself drops out because it doesn't end
            // after its own end.
            val inside = rests.filter { it.end > previous.end && it.start < windowEnd }.map {
                val from = maxOf(it.start, previous.end); val to = minOf(it.end, windowEnd)
                Duration.between(from, to).toMinutes() to minutes(timeline, from, to, TachoActivity.REST)
            }
            // best and bestKnown are maxima taken separately, so they can come from different
            // rests.
            val best = inside.maxOfOrNull { it.first } ?: 0
            val bestKnown = inside.maxOfOrNull { it.second } ?: 0
            // This is a split rest: at least two parts, an earlier one of 3 h or more and the last
            // of 9 h or more, e.g. 200 then 600 min. A split rest isn't counted as reduced even
            // when it is under 11 h.
            val split = inside.size >= 2 && inside.dropLast(1).any { it.first >= 180 } && inside.last().first >= 540
            when {
                best < 540 -> issue("DAILY_REST", true, "No se observa un descanso diario de al menos 9 h en las 24 h siguientes al descanso anterior.", previous.end, windowEnd, best, 540)
                bestKnown < 540 -> issue("DAILY_REST", false, "El descanso diario solo se alcanza contando tiempo sin dato; confirma la actividad de esos periodos.", previous.end, windowEnd, bestKnown, 540)
                // From 9 h to just under 11 h without a split counts as reduced, e.g. a single
                // 600-min rest.
                best < 660 && !split -> reducedAt += previous.end
            }
        }
        val weekly = rests.filter { it.total >= 1_440 }
        // The bounds are the timeline start, the end of each rest of 24 h or more, and the
        // timeline end; reduced rests are counted per half-open span between them.
        val bounds = listOf(timeline.first().start) + weekly.map { it.end } + listOf(end)
        bounds.zipWithNext().forEach { (from, to) ->
            val reduced = reducedAt.count { it >= from && it < to }
            if (reduced > 3) issue("REDUCED_DAILY_REST", true, "$reduced descansos diarios reducidos entre dos descansos semanales; el máximo es tres.", from, to, null, null)
        }

        // Daily driving between two daily rests: 9 h, 10 h at most twice a week.
        val extensions = mutableMapOf<LocalDate, Int>()
        (listOf(timeline.first().start) + daily.map { it.end }).zip(daily.map { it.start } + listOf(end)).forEach { (from, to) ->
            if (to <= from) return@forEach
            // The periods run from the timeline start, or the end of a daily rest, to the start of
            // the next daily rest or the timeline end; empty or inverted pairs are skipped.
            val drive = minutes(timeline, from, to, TachoActivity.DRIVE)
            // Extensions are counted per calendar week beginning on Monday in the review zone,
            // keyed by the period's start.
            val week = from.atZone(zone).toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            if (drive > 600) issue("DAILY_DRIVING", true, "Conducción entre dos descansos diarios por encima de 10 h.", from, to, drive, 600)
            // A period above 10 h also counts as an extension. Example: 560, 580 and 570 min in
            // one week reach count 3 on the third, which is flagged.
            if (drive > 540) {
                val count = (extensions[week] ?: 0) + 1
                extensions[week] = count
                if (count > 2) issue("DAILY_EXTENSION", true, "Ampliación número $count de la semana; solo se admiten dos ampliaciones a 10 h.", from, to, drive, 540)
            }
        }

        // Weekly rest: no more than six 24-hour periods after the previous weekly rest.
        val passenger = options.policy == TachoCompliancePolicy.PASSENGER_OCCASIONAL
        // The limit in minutes is six 24-hour periods (8 640), or twelve (17 280) for occasional
        // passenger service, where these issues stay reviews.
        val limit = if (passenger) 12 * 1_440L else 6 * 1_440L
        // The gap is measured from the end of one weekly rest to the start of the next.
        weekly.zipWithNext().forEach { (previous, next) ->
            val gap = Duration.between(previous.end, next.start).toMinutes()
            if (gap > limit) issue("WEEKLY_REST", !passenger, "El descanso semanal empieza después de ${limit / 1_440} periodos de 24 h.", previous.end, next.start, gap, limit)
            // 2 700 min is 45 h. The issue is a possible infringement only when both rests have at
            // least 24 h recorded as rest.
            if (previous.total < 2_700 && next.total < 2_700) issue("WEEKLY_REST", !passenger && previous.known >= 1_440 && next.known >= 1_440, "Dos descansos semanales reducidos seguidos; revisa las condiciones que lo permitirían.", previous.start, next.end, next.total, 2_700)
        }
        // With no weekly rest at all, none of these weekly checks run.
        weekly.lastOrNull()?.let { last ->
            val gap = Duration.between(last.end, end).toMinutes()
            if (gap > limit) issue("WEEKLY_REST", !passenger, "No se observa un nuevo descanso semanal a tiempo.", last.end, end, gap, limit)
        }
        weekly.filter { it.total < 2_700 }.forEach {
            // Always a review. observed is the shortfall, e.g. a 30 h rest (1 800 min) gives 900,
            // and the sources are the rest's own hashes.
            issue("WEEKLY_REST_COMPENSATION", false, "Descanso semanal reducido: la diferencia debe compensarse en bloque antes del final de la tercera semana siguiente.", it.start, it.end, 2_700 - it.total, null, it.hashes)
        }

        // Calendar weeks (Monday 00:00 in the review zone): driving and working time.
        val firstWeek = timeline.first().start.atZone(zone).toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // Weeks start from the Monday on or before the first interval and continue while their
        // Monday midnight is before the timeline end.
        val weeks = generateSequence(firstWeek) { it.plusWeeks(1) }.takeWhile { it.atStartOfDay(zone).toInstant() < end }.toList()
        val weekDriving = weeks.map { week ->
            val from = week.atStartOfDay(zone).toInstant(); val to = week.plusWeeks(1).atStartOfDay(zone).toInstant()
            val drive = minutes(timeline, from, to, TachoActivity.DRIVE)
            // 3 360 min is 56 h; the next check uses 3 600 min, which is 60 h of driving plus
            // other work.
            if (drive > 3_360) issue("WEEKLY_DRIVING", true, "Conducción semanal por encima de 56 h.", from, to, drive, 3_360)
            val work = minutes(timeline, from, to, TachoActivity.DRIVE, TachoActivity.WORK)
            if (work > 3_600) issue("WEEKLY_WORK", true, "Tiempo de trabajo registrado (conducción y otros trabajos) por encima de 60 h en la semana.", from, to, work, 3_600)
            // Each week keeps its bounds and driving for the two-week check, and its work for the
            // average.
            Triple(from, to, drive) to work
        }
        weekDriving.zipWithNext().forEach { (a, b) ->
            val sum = a.first.third + b.first.third
            // 5 400 min is 90 h, checked over every pair of consecutive weeks, so the pairs
            // overlap.
            if (sum > 5_400) issue("FORTNIGHT_DRIVING", true, "Conducción de dos semanas consecutivas por encima de 90 h.", a.first.first, b.first.second, sum, 5_400)
        }
        // Only weeks lying wholly inside the timeline count towards the average, so partial first
        // and last weeks don't lower it.
        val complete = weekDriving.filter { it.first.first >= timeline.first().start && it.first.second <= end }
        // The average uses integer division of minutes. Example: 3 000 and 2 900 average 2 950 > 2
        // 880 (48 h), which gives a review notice only.
        if (complete.isNotEmpty() && complete.sumOf { it.second } / complete.size > 2_880) {
            issue("WORK_AVERAGE", false, "La media de trabajo registrado de las semanas completas supera 48 h; la referencia legal es de cuatro meses.",
                complete.first().first.first, complete.last().first.second, complete.sumOf { it.second } / complete.size, 2_880)
        }

        // Working day: 30 min of breaks beyond 6 h of work, 45 min beyond 9 h.
        (listOf(timeline.first().start) + daily.map { it.end }).zip(daily.map { it.start } + listOf(end)).forEach { (from, to) ->
            if (to <= from) return@forEach
            // Working days are the same periods between daily rests as for daily driving.
            val work = minutes(timeline, from, to, TachoActivity.DRIVE, TachoActivity.WORK)
            // Only rests lying wholly inside the day and lasting at least 15 min count as breaks;
            // knownBreaks applies the 15-min test to recorded rest alone.
            val breaks = rests.filter { it.start >= from && it.end <= to && it.total >= 15 }.sumOf { it.total }
            val knownBreaks = rests.filter { it.start >= from && it.end <= to && it.known >= 15 }.sumOf { it.known }
            // Over 9 h needs 45 min, over 6 h needs 30. Example: 420 min of work with rests of 20
            // and 10 min gives 20 < 30, a possible infringement.
            val needed = if (work > 540) 45L else if (work > 360) 30L else 0L
            if (breaks < needed) issue("WORK_BREAK", true, "Con ${work / 60} h de trabajo en la jornada, las pausas suman menos de $needed min.", from, to, breaks, needed)
            else if (knownBreaks < needed) issue("WORK_BREAK", false, "Las pausas de la jornada solo se alcanzan contando tiempo sin dato; confirma la actividad de esos periodos.", from, to, knownBreaks, needed)
        }
        // Issues are collected check by check, so they are re-sorted before being returned.
        return out.sortedWith(ReviewRunThenByRuleIdComparator(ReviewRunStartComparator()))
    }
}
