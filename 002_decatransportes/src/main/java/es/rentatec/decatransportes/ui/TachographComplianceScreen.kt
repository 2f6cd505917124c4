package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.tachograph.TachoActivity
import es.rentatec.decatransportes.tachograph.TachoComplianceInterval
import es.rentatec.decatransportes.tachograph.TachoComplianceIssue
import es.rentatec.decatransportes.tachograph.TachoDriverComplianceReport
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.ChronoUnit

fun tachoReviewRange(first: String, last: String): TachoReviewRange? = runCatching {
    // STRICT with "uuuu" rejects impossible dates such as 2023-02-30 instead of adjusting them.
    val format = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)
    val start = LocalDate.parse(first, format)
    val end = LocalDate.parse(last, format)
    // A difference of under 366 days allows at most 366 calendar days inclusive, e.g. 2024-01-01
    // to 2024-12-31 passes. A reversed or unparsable range gives null.
    require(!end.isBefore(start) && ChronoUnit.DAYS.between(start, end) < 366)
    TachoReviewRange(start, end)
}.getOrNull()

fun tachoIssueGroup(issue: TachoComplianceIssue): TachoIssueGroup = when (issue.ruleId) {
    "DAILY_REST", "WEEKLY_REST", "WEEKLY_REST_COMPENSATION",
    "REDUCED_DAILY_REST", "DRIVING_BREAK" -> TachoIssueGroup.REST
    "WORK_BREAK", "WEEKLY_WORK", "WORK_AVERAGE" -> TachoIssueGroup.WORK
    "DAILY_EXTENSION", "DAILY_DRIVING", "FORTNIGHT_DRIVING", "WEEKLY_DRIVING" -> TachoIssueGroup.DRIVING
    else -> TachoIssueGroup.DATA
}

fun tachoIssuesForDay(
    issues: List<TachoComplianceIssue>,
    day: LocalDate,
    zone: ZoneId
): List<TachoComplianceIssue> {
    val start = day.atStartOfDay(zone).toInstant()
    val end = day.plusDays(1).atStartOfDay(zone).toInstant()
    return issues.filter { issue ->
        val issueStart = issue.start ?: return@filter false
        // An issue with no end is treated as a single instant at its start, so it matches only the
        // day that holds that instant.
        issueStart < end && (issue.end ?: issueStart.plusNanos(1)) > start
    }
}

fun tachoIssueComparison(issue: TachoComplianceIssue): String? {
    val observed = issue.observedMinutes ?: return null
    if (issue.ruleId == "WEEKLY_REST_COMPENSATION") {
        return "Reducción potencial que revisar: ${tachoDuration(observed)}"
    }
    val reference = issue.limitMinutes ?: return "Tiempo observado: ${tachoDuration(observed)}"
    val delta = observed - reference
    val relation = when {
        delta > 0 -> "${tachoDuration(delta)} por encima de la referencia"
        delta < 0 -> "${tachoDuration(-delta)} por debajo de la referencia"
        else -> "Igual a la referencia"
    }
    return "Observado: ${tachoDuration(observed)} · Referencia de este aviso: ${tachoDuration(reference)}\n$relation"
}

fun tachoReviewWindow(
    driver: TachoDriverComplianceReport,
    range: TachoReviewRange,
    zone: ZoneId
): TachoReviewWindow {
    val rangeStart = range.start(zone)
    val rangeEnd = range.end(zone)
    val clipped = mutableListOf<TachoComplianceInterval>()
    var cursor = rangeStart
    driver.timeline.sortedBy { it.start }.forEach { interval ->
        val start = maxOf(interval.start, rangeStart, cursor)
        val end = minOf(interval.end, rangeEnd)
        if (end <= start) return@forEach
        // Gaps become UNKNOWN intervals so the clipped list covers the range without holes.
        if (start > cursor) {
            clipped += TachoComplianceInterval(
                cursor, start, TachoActivity.UNKNOWN, emptySet(), "Periodo sin cobertura en los originales disponibles."
            )
        }
        clipped += interval.copy(start = start, end = end)
        cursor = end
    }
    if (cursor < rangeEnd) {
        clipped += TachoComplianceInterval(
            cursor, rangeEnd, TachoActivity.UNKNOWN, emptySet(), "Periodo sin cobertura en los originales disponibles."
        )
    }
    // Split each interval at local midnight so every day holds only its own part.
    val grouped = LinkedHashMap<LocalDate, MutableList<TachoComplianceInterval>>()
    for (interval in clipped) {
        var start = interval.start
        while (start < interval.end) {
            val day = start.atZone(zone).toLocalDate()
            // Midnight is taken in the zone, so a daylight-saving day holds 23 or 25 hours.
            val end = minOf(interval.end, day.plusDays(1).atStartOfDay(zone).toInstant())
            grouped.getOrPut(day) { mutableListOf() }.add(interval.copy(start = start, end = end))
            start = end
        }
    }
    // Days are inserted in ascending order, so reversing lists the newest day first.
    val days = grouped.map { (date, intervals) -> TachoReviewDay(date, intervals) }.reversed()
    val totals = TachoActivity.entries.associateWith { activity ->
        clipped.filter { it.activity == activity }.sumOf { it.minutes }
    }
    val issues = driver.issues.filter { issue ->
        val start = issue.start ?: return@filter true
        // Same overlap test as for a single day, but issues with no start are kept in every
        // window.
        start < rangeEnd && (issue.end ?: start.plusNanos(1)) > rangeStart
    }
    return TachoReviewWindow(days, totals, issues)
}
