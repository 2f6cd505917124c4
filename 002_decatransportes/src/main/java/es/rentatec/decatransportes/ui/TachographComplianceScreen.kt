/*
 * Builds the tachograph activity review screen. It parses the selected archive originals off the
 * main thread, evaluates them into a compliance report, and lets the user inspect one driver over
 * a chosen date range. TachographComplianceScreen owns the report, error list, loading flag and
 * policy, and reruns tachographReviewResult whenever the archive, the sorted original hashes, the
 * policy or a retry counter change; that function works against a shared TachographReviewCache
 * under a lock. TachographCompliancePanel turns the selected driver and the typed dates into a
 * TachoReviewRange, and tachoReviewWindow then clips the driver's timeline to that range, fills
 * gaps with UNKNOWN time and splits it per local day. The LazyColumn shows per-day activity bars,
 * the filtered and sorted issue list or the rule statuses, chosen by a string-valued view state,
 * while TachographTechnicalResult separately renders a structure and signature report with paged
 * records.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.tachograph.CardIdentity
import es.rentatec.decatransportes.tachograph.TachoActivity
import es.rentatec.decatransportes.tachograph.TachoArchiveItem
import es.rentatec.decatransportes.tachograph.TachoComplianceInput
import es.rentatec.decatransportes.tachograph.TachoComplianceInterval
import es.rentatec.decatransportes.tachograph.TachoComplianceIssue
import es.rentatec.decatransportes.tachograph.TachoComplianceOptions
import es.rentatec.decatransportes.tachograph.TachoCompliancePolicy
import es.rentatec.decatransportes.tachograph.TachoComplianceReport
import es.rentatec.decatransportes.tachograph.TachoComplianceRuleStatus
import es.rentatec.decatransportes.tachograph.TachoComplianceSeverity
import es.rentatec.decatransportes.tachograph.TachoDriverComplianceReport
import es.rentatec.decatransportes.tachograph.TachoTechnicalAuthenticationStatus
import es.rentatec.decatransportes.tachograph.TachoTechnicalReport
import es.rentatec.decatransportes.tachograph.TachoTechnicalStatus
import es.rentatec.decatransportes.tachograph.TachoTechnicalVehicle
import es.rentatec.decatransportes.tachograph.TachographArchive
import es.rentatec.decatransportes.tachograph.TachographCompliance
import es.rentatec.decatransportes.tachograph.TachographData
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import kotlin.collections.forEach
import kotlin.collections.listOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext


/**
 * Returns null on any parse failure, on an end before the start, or when the dates are 366 or more
 * days apart; runCatching turns both the parse exception and the require failure into null.
 * Example: dates 365 days apart are accepted, which is 366 calendar days counted inclusively,
 * while dates 366 days apart are rejected. A nonexistent day such as the 30th of February fails
 * instead of being adjusted.
 */
fun tachoReviewRange(first: String, last: String): TachoReviewRange? = runCatching {
    // The "uuuu" year field is what lets STRICT resolution work, since a "yyyy" pattern under
    // STRICT also needs an era that this text never supplies.
    val format = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)
    val start = LocalDate.parse(first, format)
    val end = LocalDate.parse(last, format)
    require(!end.isBefore(start) && ChronoUnit.DAYS.between(start, end) < 366)
    TachoReviewRange(start, end)
}.getOrNull()

/**
 * Maps a rule id to the filter group used by the issue chips. The match is on exact strings, so
 * any id not listed here falls into DATA.
 */
fun tachoIssueGroup(issue: TachoComplianceIssue): TachoIssueGroup = when (issue.ruleId) {
    "DAILY_REST", "WEEKLY_REST", "WEEKLY_REST_COMPENSATION",
    "REDUCED_DAILY_REST", "DRIVING_BREAK" -> TachoIssueGroup.REST
    "WORK_BREAK", "WEEKLY_WORK", "WORK_AVERAGE" -> TachoIssueGroup.WORK
    "DAILY_EXTENSION", "DAILY_DRIVING", "FORTNIGHT_DRIVING", "WEEKLY_DRIVING" -> TachoIssueGroup.DRIVING
    else -> TachoIssueGroup.DATA
}

/**
 * Returns the issues that overlap one local calendar day, using a half-open overlap between the
 * issue span and the interval from that day's start to the next day's start. Issues without a
 * start are dropped. An issue without an end is treated as a single instant, so it matches only
 * the day its start falls in, while an issue running from 23:30 to 01:30 matches both days it
 * touches.
 */
fun tachoIssuesForDay(
    issues: List<TachoComplianceIssue>,
    day: LocalDate,
    zone: ZoneId
): List<TachoComplianceIssue> {
    // The day bounds come from atStartOfDay in the zone, so on a daylight-saving change the day
    // spans 23 or 25 hours rather than a fixed 24.
    val start = day.atStartOfDay(zone).toInstant()
    val end = day.plusDays(1).atStartOfDay(zone).toInstant()
    return issues.filter { issue ->
        val issueStart = issue.start ?: return@filter false
        // plusNanos(1) turns an open-ended issue into a tiny positive span, so the strict ">
        // start" test still matches an issue that starts exactly at midnight.
        issueStart < end && (issue.end ?: issueStart.plusNanos(1)) > start
    }
}

/**
 * Builds the comparison line for an issue card, or returns null when the issue has no observed
 * minutes, and the card then omits the line. Weekly rest compensation shows only the observed
 * amount as a reduction to review, and an issue with no limit shows only the observed time.
 * Otherwise the signed difference is described: observed 600 against limit 540 gives a delta of 60
 * and "1 h 0 min por encima de la referencia".
 */
fun tachoIssueComparison(issue: TachoComplianceIssue): String? {
    val observed = issue.observedMinutes ?: return null
    if (issue.ruleId == "WEEKLY_REST_COMPENSATION") {
        return "Reducción potencial que revisar: ${tachoDuration(observed)}"
    }
    val reference = issue.limitMinutes ?: return "Tiempo observado: ${tachoDuration(observed)}"
    val delta = observed - reference
    val relation = when {
        delta > 0 -> "${tachoDuration(delta)} por encima de la referencia"
        // The delta is negated before formatting because tachoDuration would print both parts
        // negative. Observed 500 against 540 therefore shows "0 h 40 min por debajo".
        delta < 0 -> "${tachoDuration(-delta)} por debajo de la referencia"
        else -> "Igual a la referencia"
    }
    return "Observado: ${tachoDuration(observed)} · Referencia de este aviso: ${tachoDuration(reference)}\n$relation"
}

/**
 * Builds the review window for one driver and range. It produces a gap-free, non-overlapping
 * timeline clipped to the range, the same timeline split into local days, per-activity minute
 * totals, and the issues that overlap the range.
 */
fun tachoReviewWindow(
    driver: TachoDriverComplianceReport,
    range: TachoReviewRange,
    zone: ZoneId
): TachoReviewWindow {
    val rangeStart = range.start(zone)
    val rangeEnd = range.end(zone)
    val clipped = mutableListOf<TachoComplianceInterval>()
    // cursor is the end of the last interval emitted. Every new interval starts no earlier than
    // it, which keeps the output ordered and free of overlaps.
    var cursor = rangeStart
    // Sorting by start is required for the cursor logic. Unsorted input would let a later interval
    // push the cursor forward and swallow earlier ones.
    driver.timeline.sortedBy { it.start }.forEach { interval ->
        val start = maxOf(interval.start, rangeStart, cursor)
        val end = minOf(interval.end, rangeEnd)
        // An interval wholly outside the range, or wholly covered by what was already emitted,
        // comes out empty and is skipped without moving the cursor.
        if (end <= start) return@forEach
        // A gap between the cursor and the next interval becomes an explicit UNKNOWN interval, so
        // missing coverage is counted and drawn instead of vanishing.
        if (start > cursor) {
            clipped += TachoComplianceInterval(
                cursor, start, TachoActivity.UNKNOWN, emptySet(), "Periodo sin cobertura en los originales disponibles."
            )
        }
        clipped += interval.copy(start = start, end = end)
        cursor = end
    }
    // Closes the range with UNKNOWN time after the last interval. With an empty timeline, this
    // single interval covers the whole range.
    if (cursor < rangeEnd) {
        clipped += TachoComplianceInterval(
            cursor, rangeEnd, TachoActivity.UNKNOWN, emptySet(), "Periodo sin cobertura en los originales disponibles."
        )
    }
    // Split each interval at local midnight so every day holds only its own part.
    val grouped = LinkedHashMap<LocalDate, MutableList<TachoComplianceInterval>>()
    // Because clipped is chronological, the LinkedHashMap receives days in ascending order. An
    // interval crossing midnight, such as 22:00–02:00, is stored as 22:00–24:00 on the first day
    // and 00:00–02:00 on the next.
    for (interval in clipped) {
        var start = interval.start
        while (start < interval.end) {
            val day = start.atZone(zone).toLocalDate()
            val end = minOf(interval.end, day.plusDays(1).atStartOfDay(zone).toInstant())
            grouped.getOrPut(day) { mutableListOf() }.add(interval.copy(start = start, end = end))
            start = end
        }
    }
    // Reversing the ascending map puts the newest day first in the list.
    val days = grouped.map { (date, intervals) -> TachoReviewDay(date, intervals) }.reversed()
    // Totals are summed over the range-clipped timeline and hold an entry for every activity, zero
    // included, so UNKNOWN minutes can be read straight from the map.
    val totals = TachoActivity.entries.associateWith { activity ->
        clipped.filter { it.activity == activity }.sumOf { it.minutes }
    }
    // Unlike tachoIssuesForDay, this filter keeps an issue without a start. Such an issue is
    // listed and counted in the window but is never attached to a particular day.
    val issues = driver.issues.filter { issue ->
        val start = issue.start ?: return@filter true
        start < rangeEnd && (issue.end ?: start.plusNanos(1)) > rangeStart
    }
    return TachoReviewWindow(days, totals, issues)
}

// Runs the compliance review on a background dispatcher whenever the archive, the
// original hashes, the policy or the retry counter change, and feeds the panel.
@Composable
fun TachographComplianceScreen(
    archive: TachographArchive,
    originals: List<TachoArchiveItem>,
    cache: TachographReviewCache,
    modifier: Modifier = Modifier,
    onOpenArchive: () -> Unit
) {
    // The initial policy is taken from the cached report's options, so reopening the screen keeps
    // the last reviewed regime; without a cached report it starts as UNKNOWN.
    var policy by remember { mutableStateOf(cache.report?.options?.policy ?: TachoCompliancePolicy.UNKNOWN) }
    // Incrementing retry reruns the effect with unchanged inputs. tachographReviewResult still
    // returns the cached report when the key matches and the previous run had no read errors.
    var retry by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var report by remember { mutableStateOf<TachoComplianceReport?>(null) }
    var errors by remember { mutableStateOf<List<String>>(emptyList()) }
    // Sorting makes the effect key independent of the order of originals. A reordered list with
    // the same hashes compares equal, so LaunchedEffect does not restart.
    val hashes = remember(originals) { originals.map { it.hash }.sorted() }
    LaunchedEffect(archive, hashes, policy, retry) {
        loading = true
        // Clearing report and errors first keeps the panel from showing the previous result while
        // the new one is being computed.
        report = null
        errors = emptyList()
        try {
            // The result pair holds the report, which may be null, and the per-original read
            // errors.
            val result = withContext(Dispatchers.IO) { tachographReviewResult(archive, originals, hashes, policy, cache) }
            report = result.first
            errors = result.second
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other failure replaces the error list with a single message and leaves the
            // report null.
            errors = listOf(error.message ?: "No se pudo completar la revisi\u00f3n.")
        } finally {
            // finally clears loading even on cancellation, and the restarted effect sets it again
            // as its first step.
            loading = false
        }
    }
    TachographCompliancePanel(
        report = report, errors = errors, loading = loading,
        policy = policy, onPolicy = { policy = it }, onRetry = { retry += 1 }, onOpenArchive = onOpenArchive, modifier = modifier
    )
}

/**
 * Receives the report, errors, loading flag and policy from its caller and keeps only selection
 * state itself: the chosen card, date texts, view, filters and toggles. From these it derives the
 * review window and the visible issues through remember keys.
 */
@Composable
fun TachographCompliancePanel(
    report: TachoComplianceReport?, errors: List<String>, loading: Boolean,
    policy: TachoCompliancePolicy, onPolicy: (TachoCompliancePolicy) -> Unit, onRetry: () -> Unit,
    onOpenArchive: () -> Unit, modifier: Modifier = Modifier
) {
    // A null report, either before the first result or during loading, is treated as having no
    // drivers and no card warnings.
    val drivers = report?.drivers.orEmpty()
    val cardWarnings = report?.cardContinuityWarnings.orEmpty()
    // Holds the driver key of the selected card; falls back to the first driver when nothing matches.
    val selectedCard = remember { mutableStateOf<String?>(null) }
    // Drivers are matched by tachoDriverKey, so a new report that lists the same card number and
    // issuing state keeps the selection.
    val selectedDriver = drivers.firstOrNull { tachoDriverKey(it.identity) == selectedCard.value }
        ?: drivers.firstOrNull()
    val selectedDriverKey = selectedDriver?.identity?.let(::tachoDriverKey)
    // Calendar days are cut in the report's calendar zone. Europe/Madrid is used only when there
    // is no report or it carries no zone.
    val reviewZone = report?.options?.calendarZone ?: ZoneId.of("Europe/Madrid")
    // Default review range: the last 14 days of the driver's timeline, clipped to its first day.
    val latestAvailable = remember(selectedDriver, reviewZone) {
        val timeline = selectedDriver?.timeline.orEmpty()
        if (timeline.isEmpty()) null else {
            val from = timeline.minOf { it.start }.atZone(reviewZone).toLocalDate()
            // Subtracting a nanosecond assigns an end that falls exactly at local midnight to the
            // previous day. Example: a timeline covering 20 days and ending at the midnight that
            // starts day D+1 gives to = D and from = D-13, which is fourteen days inclusive.
            val to = timeline.maxOf { it.end }.minusNanos(1).atZone(reviewZone).toLocalDate()
            maxOf(from, to.minusDays(13)) to to
        }
    }
    // Both date texts reset to the default range whenever the driver or its available span
    // changes, discarding any dates the user typed.
    val firstInput = remember(selectedDriverKey, latestAvailable) {
        mutableStateOf(latestAvailable?.first?.toString().orEmpty())
    }
    val lastInput = remember(selectedDriverKey, latestAvailable) {
        mutableStateOf(latestAvailable?.second?.toString().orEmpty())
    }
    // The range is reparsed on every edit. Partial or invalid text gives null, which removes the
    // window and shows the validation message.
    val range = remember(firstInput.value, lastInput.value) {
        tachoReviewRange(firstInput.value, lastInput.value)
    }
    // reviewWindow is null when the range is invalid or no driver is selected, and in that case
    // the list stops after the header and notice items.
    val reviewWindow = remember(selectedDriver, range, reviewZone) {
        range?.let { selectedDriver?.let { driver -> tachoReviewWindow(driver, it, reviewZone) } }
    }
    // detailView holds "activity", "issues" or "rules". It resets to the activity view, and the
    // issue group resets to ALL, when another driver is chosen.
    val detailView = remember(selectedDriverKey) { mutableStateOf("activity") }
    val issueGroup = remember(selectedDriverKey) { mutableStateOf(TachoIssueGroup.ALL) }
    // The day filter is cleared whenever the driver or either date text changes, so it does not
    // keep a day from an earlier range.
    val issueDay = remember(selectedDriverKey, firstInput.value, lastInput.value) {
        mutableStateOf<LocalDate?>(null)
    }
    val showGuide = remember { mutableStateOf(false) }
    val showSources = remember { mutableStateOf(false) }
    // Possible infringements first, then the most recent issues first.
    val visibleIssues = remember(
        reviewWindow, issueGroup.value, issueDay.value, reviewZone
    ) {
        // Narrows the window issues to the selected day when there is one, otherwise uses them
        // all, and then applies the group filter.
        val scopedByDay = issueDay.value?.let { day ->
            tachoIssuesForDay(reviewWindow?.issues.orEmpty(), day, reviewZone)
        } ?: reviewWindow?.issues.orEmpty()
        scopedByDay
            .filter { issueGroup.value == TachoIssueGroup.ALL || tachoIssueGroup(it) == issueGroup.value }
            .sortedWith(compareBy<TachoComplianceIssue> {
                it.severity != TachoComplianceSeverity.POSSIBLE_INFRINGEMENT
            }.thenByDescending { it.start ?: Instant.MIN })
    }
    val reviewListState = rememberLazyListState()
    // The outer box centres the content and the inner box caps it at 1280 dp wide. The list leaves
    // 16 dp at its end so the 10 dp scrollbar aligned to that edge does not cover items.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(
            modifier = Modifier
                .widthIn(max = 1280.dp)
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn(
                state = reviewListState,
                modifier = Modifier.fillMaxSize().padding(end = 16.dp),
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // All list items come from the LazyListScope extension below. The selection states
                // are passed as MutableState so those items can write choices back into this
                // composable.
                tachographCompliancePanelContent(
                    cardWarnings, errors, loading, report, drivers, reviewWindow,
                    selectedDriver, visibleIssues, reviewZone, range, selectedCard,
                    policy, onPolicy, firstInput, lastInput, latestAvailable,
                    onRetry, onOpenArchive, showGuide, detailView, issueDay,
                    issueGroup, selectedDriverKey, showSources
                )
            }
            // The scrollbar shares reviewListState with the list, so it follows the same scroll
            // position.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(reviewListState),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(10.dp)
            )
        }
    }
}

private fun LocalDate?.tachoShortDate(): String =
    this?.format(DateTimeFormatter.ofPattern("dd/MM")) ?: "Sin fecha"

/**
 * The nullable receiver lets callers format an optional date directly, printing "Sin fecha" for
 * null.
 */
private fun LocalDate?.tachoLongDate(): String =
    this?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) ?: "Sin fecha"

/**
 * Splits whole minutes into hours and the remainder; for example, 135 gives "2 h 15 min".
 */
fun tachoDuration(minutes: Long): String = "${minutes / 60} h ${minutes % 60} min"

/**
 * Identifies a card across reports from its issuing state, or "unknown" when there is none, plus
 * the number trimmed and uppercased. " ab123 " and "AB123" from the same state therefore give the
 * same key, which is also used in list item keys.
 */
fun tachoDriverKey(identity: CardIdentity): String =
    "${identity.issuingState ?: "unknown"}|${identity.number.trim().uppercase()}"

fun tachoIssuerLabel(identity: CardIdentity): String =
    identity.issuingState?.let { "país emisor: código $it" } ?: "emisor sin dato"

/**
 * The when covers every TachoActivity value, so it needs no else branch and fails to compile if a
 * value is added without a label.
 */
fun tachoReviewLabel(a: TachoActivity): String = when (a) {
    TachoActivity.DRIVE -> "Conducción"
    TachoActivity.WORK -> "Otros trabajos"
    TachoActivity.REST -> "Pausa / descanso registrado"
    TachoActivity.AVAILABLE -> "Disponibilidad"
    TachoActivity.UNKNOWN -> "Sin dato"
}

fun tachoActivityExplanation(a: TachoActivity): String = when (a) {
    TachoActivity.DRIVE -> "Tiempo marcado como conducción. Se revisan las pausas y los cómputos diarios, semanales y de dos semanas con el contexto disponible."
    TachoActivity.WORK -> "Otros trabajos registrados: por ejemplo, carga, limpieza o gestiones. No es pausa; puede faltar trabajo realizado fuera del vehículo."
    TachoActivity.REST -> "La tarjeta usa la misma actividad para pausa y descanso. Su duración y posición en la jornada determinan qué requisito podría cubrir; el color no acredita que sea suficiente."
    TachoActivity.AVAILABLE -> "Tiempo de disponibilidad registrado. Se muestra separado y no se convierte automáticamente en descanso; requiere comprobar las condiciones del servicio."
    TachoActivity.UNKNOWN -> "Periodo sin cobertura, desconocido o con registros en conflicto. No cuenta como descanso. Completa o contrasta los originales y las entradas manuales."
}

/**
 * Help card listing each activity's label and explanation in enum order, with a divider between
 * entries.
 */
@Composable
private fun TachographActivityHelp() {
    TachographReviewCard {
        Column {
            TachoActivity.entries.forEachIndexed { index, activity ->
                if (index > 0) HorizontalDivider()
                Column(Modifier.padding(14.dp)) {
                    Text(tachoReviewLabel(activity), fontWeight = FontWeight.Bold)
                    Text(tachoActivityExplanation(activity))
                }
            }
        }
    }
}

/**
 * One colour per activity, shared by the day bar, the total chips at 12% alpha and the segment
 * rows at 6% alpha.
 */
private fun tachoActivityColor(activity: TachoActivity): Color = when (activity) {
    TachoActivity.DRIVE -> Color(0xFF2368B5)
    TachoActivity.WORK -> Color(0xFF9B5A35)
    TachoActivity.REST -> Color(0xFF6F59A4)
    TachoActivity.AVAILABLE -> Color(0xFFC49426)
    TachoActivity.UNKNOWN -> Color(0xFF88929E)
}

private fun tachoPolicyLabel(policy: TachoCompliancePolicy): String = when (policy) {
    TachoCompliancePolicy.UNKNOWN -> "Sin confirmar"
    TachoCompliancePolicy.GENERAL -> "Régimen general"
    TachoCompliancePolicy.PASSENGER_OCCASIONAL -> "Viajeros ocasional · requiere contexto"
}

fun tachoRuleLabel(s: TachoComplianceRuleStatus): String = when (s) {
    TachoComplianceRuleStatus.POSSIBLE_INFRINGEMENT -> "Posible incumplimiento · contrastar"
    TachoComplianceRuleStatus.REVIEW_REQUIRED -> "Información o contexto pendiente"
    TachoComplianceRuleStatus.NO_THRESHOLD_EXCEEDED -> "Umbral no superado en los datos disponibles"
    TachoComplianceRuleStatus.NOT_APPLICABLE -> "No aplicable a esta revisión"
}

/**
 * The offset field "xxx" prints the zone offset next to the time, so instants on either side of a
 * daylight-saving change stay distinguishable.
 */
private fun tachoReviewInstant(instant: Instant, zone: ZoneId): String =
    DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm xxx").withZone(zone).format(instant)

private fun tachoReviewTime(instant: Instant, zone: ZoneId): String =
    DateTimeFormatter.ofPattern("HH:mm xxx").withZone(zone).format(instant)

// Technical review result: status card, signature summary, vehicle data and the
// expandable list of checked records (shown in pages of 20).
@Composable
fun TachographTechnicalResult(report: TachoTechnicalReport) {
    // Both states are remembered with report as their key, so a new report collapses the record
    // list and starts again at 20 shown.
    var details by remember(report) { mutableStateOf(false) }
    var shownRecords by remember(report) { mutableIntStateOf(20) }
    val title = when (report.status) {
        TachoTechnicalStatus.COMPLETED -> "Resultado de la revisión técnica"
        TachoTechnicalStatus.NOT_AVAILABLE -> "Verificación no disponible"
        TachoTechnicalStatus.FAILED -> "No se completó la verificación"
    }
    // Only a COMPLETED status gets the info tone; NOT_AVAILABLE and FAILED show as warnings.
    GuidanceCard(
        title,
        report.message,
        tone = if (report.status == TachoTechnicalStatus.COMPLETED) "info" else "warning"
    )
    Text(
        "Estructura: ${report.parseSummary}",
        color = brandInk,
        fontSize = 13.sp
    )
    Text(
        tachoTechnicalSignatureLabel(report),
        color = brandNavy,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
    Text(
        "Revocación no comprobada · revisión local sin conexión. No acredita vigencia, cobertura obligatoria ni cumplimiento legal.",
        color = textMuted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
    Text(
        "Resultado de esta sesión · no incluido en «Resumen para imprimir».",
        color = textMuted,
        fontSize = 11.sp
    )
    // The vehicle block appears only when the report carries vehicle data.
    report.vehicle?.let { vehicle ->
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = softBlue
        ) {
            VehicleSection(vehicle)
        }
    }
    // This line and the two that follow each appear only when their text is non-blank.
    if (report.sha256.isNotBlank()) {
        Text(
            "Huella del original analizado: ${report.sha256}",
            color = textMuted,
            fontSize = 11.sp
        )
    }
    if (report.parseError.isNotBlank()) {
        Text(
            "Estructura · ${report.parseError}",
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }
    if (report.authenticationError.isNotBlank()) {
        Text(
            "Firmas · ${report.authenticationError}",
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }
    // The toggle and the record list appear only when the report has records; the button text
    // shows signedRecords.
    if (report.records.isNotEmpty()) {
        TextButton(
            onClick = { details = !details }
        ) {
            Text(
                if (details) "Ocultar firmas e integridad" else "Ver firmas e integridad (${report.signedRecords})"
            )
        }
        if (details) {
            // take stays within bounds even after shownRecords grows past the number of records.
            report.records.take(shownRecords)
                .forEach { record ->
                    Text(record.label, color = textMuted, fontSize = 12.sp)
                }
        }
        // Each press adds 20 more records, and the button disappears once every record is shown.
        if (details && shownRecords < report.records.size) {
            TextButton(onClick = { shownRecords += 20 }) { Text("Mostrar más") }
        }
    }
}

/**
 * Chooses the signature summary sentence from the authentication status and fills in the report's
 * record counts.
 */
fun tachoTechnicalSignatureLabel(report: TachoTechnicalReport): String = when (report.authenticationStatus) {
    TachoTechnicalAuthenticationStatus.VERIFIED_ALL -> "Firmas y cadenas verificadas: ${report.verifiedRecords} de ${report.signedRecords} registros firmados presentes."
    TachoTechnicalAuthenticationStatus.PARTIAL -> "Verificación parcial: ${report.verifiedRecords} verificadas, ${report.failedRecords} con error y ${report.unverifiedRecords} sin verificar."
    TachoTechnicalAuthenticationStatus.FAILED_OR_MISSING -> "Firmas no acreditadas: ${report.failedRecords} con error y ${report.unverifiedRecords} sin verificar."
    TachoTechnicalAuthenticationStatus.NOT_VERIFIED -> "Firmas no verificadas. No se ha acreditado autenticidad."
}

/**
 * Driver selector, disabled while the review runs or when there is no driver; emptyText is passed
 * for the case of an empty list.
 */
@Composable
private fun DriverPicker(
    drivers: List<TachoDriverComplianceReport>,
    driver: TachoDriverComplianceReport?,
    loading: Boolean,
    onDriver: (TachoDriverComplianceReport) -> Unit,
    modifier: Modifier,
) {
    SimplePicker(
        "Conductor",
        drivers,
        driver,
        ::driverLabel,
        onDriver,
        modifier,
        enabled = !loading && drivers.isNotEmpty(),
        emptyText = "Sin actividad de conductor interpretable",
    )
}

/**
 * Policy selector offering every TachoCompliancePolicy value. A new choice changes the policy key
 * in TachographComplianceScreen and reruns the review.
 */
@Composable
private fun PolicyPicker(
    policy: TachoCompliancePolicy,
    onPolicy: (TachoCompliancePolicy) -> Unit,
    loading: Boolean,
    modifier: Modifier,
) {
    SimplePicker(
        "Régimen de revisión",
        TachoCompliancePolicy.entries,
        policy,
        ::tachoPolicyLabel,
        onPolicy,
        modifier,
        enabled = !loading,
    )
}

/**
 * Both date fields stay enabled during loading, because editing them only changes the local inputs
 * that the window is derived from.
 */
@Composable
private fun FirstDateField(first: String, onFirst: (String) -> Unit, modifier: Modifier) =
    QuoteDateField("Desde", first, onFirst, enabled = true, modifier = modifier)

@Composable
private fun LastDateField(last: String, onLast: (String) -> Unit, modifier: Modifier) =
    QuoteDateField("Hasta", last, onLast, enabled = true, modifier = modifier)

// Sets the range to the last `days` days ending at the upper bound, if one is known.
private fun applyRange(
    range: Pair<LocalDate?, LocalDate?>?,
    days: Long,
    onFirst: (String) -> Unit,
    onLast: (String) -> Unit,
) {
    // Example: 7 days with upper bound D sets the range from D-6 to D, seven days inclusive. The
    // start is not clipped to the first available day, so any earlier days show as time without
    // data.
    val end = range?.second ?: return
    onFirst(end.minusDays(days - 1).toString())
    onLast(end.toString())
}

@Composable
private fun RowScope.DaysButtonLabel(days: Long) {
    Text("$days días")
}

@Composable
private fun RowScope.HelpButtonLabel(showHelp: Boolean) {
    Text(if (showHelp) "Ocultar ayuda de actividad" else "Cómo leer esta pantalla")
}

/**
 * Driver and policy selectors, arranged according to the width this scope measures. Choosing a
 * driver stores its card key in selectedCard, which the panel resolves back into a driver on the
 * next composition.
 */
@Composable
private fun BoxWithConstraintsScope.tachographCompliancePanelContent(
    drivers: List<TachoDriverComplianceReport>,
    driver: TachoDriverComplianceReport?,
    loading: Boolean,
    selectedCard: MutableState<String?>,
    policy: TachoCompliancePolicy,
    onPolicy: (TachoCompliancePolicy) -> Unit
) {
    // Con anchura suficiente, selectores y regímenes van en fila;
    // si la anchura se aprieta, se apilan en columna.
    if (maxWidth >= 750.dp) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            DriverPicker(drivers, driver, loading, { selectedCard.value = tachoDriverKey(it.identity) }, Modifier.weight(1f))
            PolicyPicker(policy, onPolicy, loading, Modifier.weight(1f))
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            DriverPicker(drivers, driver, loading, { selectedCard.value = tachoDriverKey(it.identity) }, Modifier.fillMaxWidth())
            PolicyPicker(policy, onPolicy, loading, Modifier.fillMaxWidth())
        }
    }
}

// Places the two date fields side by side when there is room, stacked otherwise.
@Composable
private fun BoxWithConstraintsScope.TachographCompliancePanelLayout(
    firstState: MutableState<String>,
    lastState: MutableState<String>,
) {
    // Each field is a composable lambda taking a modifier, so the same field can be weighted in
    // the Row and given full width in the Column. Typing writes straight into the state that the
    // panel reparses into a range.
    val firstField = @Composable { modifier: Modifier -> FirstDateField(firstState.value, { firstState.value = it }, modifier) }
    val lastField = @Composable { modifier: Modifier -> LastDateField(lastState.value, { lastState.value = it }, modifier) }
    if (maxWidth >= 480.dp) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            firstField(Modifier.weight(1f))
            lastField(Modifier.weight(1f))
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            firstField(Modifier.fillMaxWidth())
            lastField(Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun FlowRowScope.TachographComplianceDayChips(
    bounds: Pair<String, String>?,
    firstState: MutableState<String>,
    lastState: MutableState<String>,
    loading: Boolean,
) {
    // Each button sets a range of that many days ending at the latest available day, not at the
    // typed end date. The bounds are LocalDate.toString output, which LocalDate.parse reads back.
    // The buttons are disabled while loading or when the driver has no timeline.
    listOf(7L, 14L, 28L, 56L).forEach { days ->
        OutlinedButton(
            onClick = { applyRange(bounds?.let { LocalDate.parse(it.first) to LocalDate.parse(it.second) }, days, { firstState.value = it }, { lastState.value = it }) },
            enabled = bounds != null && !loading,
        ) {
            DaysButtonLabel(days)
        }
    }
}

@Composable
private fun FlowRowScope.TachographComplianceActions(
    onRetry: () -> Unit,
    loading: Boolean,
    onOpenArchive: () -> Unit,
    showHelpState: MutableState<Boolean>,
) {
    OutlinedButton(onClick = onRetry, enabled = !loading) {
        TachographComplianceRetryLabel()
    }
    TextButton(onClick = onOpenArchive) {
        TachographComplianceArchiveLabel()
    }
    // The lambda is remembered once and reads the state when clicked, so each click flips the
    // current value rather than a value captured at composition.
    val toggleHelp = remember {
        {
            val next = !readShowHelp(showHelpState)
            writeShowHelp(showHelpState, next)
        }
    }
    TextButton(onClick = toggleHelp) {
        HelpButtonLabel(readShowHelp(showHelpState))
    }
}

/**
 * Summary card for the window: the count of possible infringements, the count of review-required
 * issues, and the minutes without data.
 */
@Composable
private fun ColumnScope.SummaryTotals(
    possible: Int,
    pending: Int,
    missing: Long,
    detailView: MutableState<String>,
    selectedIssueDay: MutableState<LocalDate?>,
    selectedIssueGroup: MutableState<TachoIssueGroup>,
) {
    Text("Qué necesita atención", color = brandNavy, fontWeight = FontWeight.SemiBold)
    Text(
        "$possible posibles incumplimientos · $pending avisos de datos o contexto",
        color = if (possible > 0) MaterialTheme.colorScheme.error else brandInk,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
    // Any missing minute selects the warning text; zero selects the no-gaps text.
    Text(
        if (missing > 0) "${tachoDuration(missing)} sin dato. Solicita los originales o justificantes: un hueco no es descanso ni trabajo cero." else "Sin huecos en esta vista. Las firmas, excepciones y periodos no incluidos requieren comprobación.",
        color = textMuted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
    Text(
        "Los totales corresponden a fechas de calendario. La conducción diaria legal se cuenta entre descansos; no se reinicia automáticamente a medianoche.",
        color = textMuted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
    // Opens the issue list with the day and group filters cleared
    TextButton(
        onClick = { detailView.value = "issues"; selectedIssueDay.value = null; selectedIssueGroup.value = TachoIssueGroup.ALL },
        content = { Text("Revisar huecos y posibles excesos") }
    )
}

/**
 * View switcher. Only the issues chip clears the day filter, so the list opens across all days,
 * while switching to activity or rules keeps the filter. The issue count in the label is the
 * window total before any filter.
 */
@Composable
private fun FlowRowScope.FilterChips(
    detailView: MutableState<String>,
    selectedIssueDay: MutableState<LocalDate?>,
    window: TachoReviewWindow
) {
    FilterChip(
        selected = detailView.value == "activity",
        onClick = { detailView.value = "activity" },
        label = { Text("Actividad diaria") }
    )
    FilterChip(
        selected = detailView.value == "issues",
        onClick = { detailView.value = "issues"; selectedIssueDay.value = null },
        label = { Text("Incidencias · ${window.issues.size}") }
    )
    FilterChip(
        selected = detailView.value == "rules",
        onClick = { detailView.value = "rules" },
        label = { Text("Límites y umbrales") }
    )
}

/**
 * One chip per TachoIssueGroup value, ALL included; selecting a chip replaces the group filter.
 */
@Composable
private fun FlowRowScope.IssueGroupChips(selectedIssueGroup: MutableState<TachoIssueGroup>) {
    TachoIssueGroup.entries.forEach { group ->
        FilterChip(
            selected = selectedIssueGroup.value == group,
            onClick = { selectedIssueGroup.value = group },
            label = { Text(group.label) }
        )
    }
}

/**
 * Toggles the list of excluded originals shown at the end of the panel, and the label gives how
 * many the report excluded.
 */
@Composable
private fun ColumnScope.ShowSourcesSection(showSources: MutableState<Boolean>, report: TachoComplianceReport) {
    TextButton(onClick = { showSources.value = !showSources.value }, content = { Text(if (showSources.value) "Ocultar límites y archivos excluidos" else "Ver límites y archivos excluidos · ${report.excluded.size}") })
    Text(
        "Revisión operativa. Para comprobar estructura y firmas de un archivo, ábrelo en Descargas y archivo y pulsa «Verificar original».",
        color = textMuted,
        fontSize = 12.sp
    )
}

private fun setIssueDay(issueDayState: MutableState<LocalDate>, issueDay: LocalDate) {
    issueDayState.value = issueDay
}

/**
 * Used by the help toggle so the click reads the state's current value.
 */
private fun readShowHelp(showHelpState: MutableState<Boolean>): Boolean {
    return showHelpState.value
}

private fun writeShowHelp(showHelpState: MutableState<Boolean>, showHelp: Boolean) {
    showHelpState.value = showHelp
}

private fun readShowSources(showSourcesState: MutableState<Boolean>): Boolean {
    return showSourcesState.value
}

private fun writeShowSources(showSourcesState: MutableState<Boolean>, showSources: Boolean) {
    showSourcesState.value = showSources
}

@Composable
private fun panelWithChangedFlags(
    report: TachoComplianceReport,
    errors: List<String>,
    loading: Boolean,
    policy: TachoCompliancePolicy,
    onPolicy: (TachoCompliancePolicy) -> Unit,
    onRetry: () -> Unit,
    onOpenArchive: () -> Unit,
    modifier: Modifier,
) {
    TachographCompliancePanel(
            report,
            errors,
            loading,
            policy,
            onPolicy,
            onRetry,
            onOpenArchive,
            modifier,
    )
}

/**
 * Formats one total as "label: duration" for the day's accessibility description.
 */
private fun describeEntry(entry: Map.Entry<TachoActivity, Long>): CharSequence {
    return "${tachoReviewLabel(entry.key)}: ${tachoDuration(entry.value)}"
}

@Composable
private fun RowScope.issueReviewText(issueCount: Int) {
    Text(
            text = "Revisar $issueCount avisos de este día",
            fontSize =
                    12.sp,
    )
}

/**
 * Gives the Canvas a text description, so assistive tools get the day's totals instead of a bar
 * that has no text.
 */
private fun applyDescription(
    receiver: SemanticsPropertyReceiver,
    description: String,
) {
    receiver.contentDescription = description
}

// Each interval becomes a bar whose position and width are proportional to its share of the day's span.
private fun DrawScope.drawIntervals(
    day: TachoReviewDay,
    from: Instant,
    totalSeconds: Float,
) {
    // Example: on a 24-hour day (86400 s), an interval from 06:00 to 08:00 starts at 21600/86400 =
    // 25% of the width and spans 7200/86400, about 8.3%. Window days hold only intervals already
    // cut at midnight, so the bars stay within the canvas.
    day.intervals.forEach {
        interval -> drawRect(
                color =
                        tachoActivityColor(interval.activity),
                topLeft =
                        Offset(
                                x = size.width *
                                        (Duration.between(from,
                                                        interval.start).seconds.toFloat() /
                                                totalSeconds),
                                y = 0f,
                        ),
                size =
                        Size(
                                width = size.width *
                                        (Duration.between(interval.start,
                                                        interval.end).seconds.toFloat() /
                                                totalSeconds),
                                height =
                                        size.height,
                        ),
        )
    }
}

@Composable
private fun activityLine(
    activity: TachoActivity,
    minutes: Long,
) {
    Text(
            text = "${tachoReviewLabel(activity)}:" +
                    " ${tachoDuration(minutes)}",
            modifier =
                    Modifier.padding(
                            horizontal = 8.dp,
                            vertical =
                                    5.dp,
                    ),
            color =
                    brandInk,
            fontSize =
                    11.sp,
    )
}

private fun truncateLabel(label: String): CharSequence {
    return label.take(12)
}

// Segments of the day are listed in pages of this size.
private const val DefaultShownSegments = 24

// One day of the tachograph review: activity bar, totals and the expandable list of segments.
@Composable
fun TachographActivityDay(day: TachoReviewDay, zone: ZoneId, issueCount: Int, onIssues: () -> Unit) {
    // rememberSaveable keyed on the date keeps the expanded flag and the page size when the item
    // scrolls out of the LazyColumn and is recreated, and starts fresh for a different date.
    var expanded by rememberSaveable(day.date) { mutableStateOf(false) }
    var shownSegments by rememberSaveable(day.date) { mutableIntStateOf(DefaultShownSegments) }
    // Totals for this day only, with one entry per activity, zero included.
    val totals = remember(day) {
        TachoActivity.entries.associateWith { activity -> day.totalMinutes(activity) }
    }
    // The description is rebuilt only when the day, its totals or the zone change.
    val description = remember(day, totals, zone) { describeDay(day, totals, zone) }
    TachographReviewCard {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            issueChips(day, issueCount, onIssues)
        }
        // The bar spans the real length of the local day: 86400 s normally, and 82800 or 90000 s
        // on a daylight-saving change, so the middle label reads 23 h or 25 h on those days.
        val from = day.date.atStartOfDay(zone).toInstant()
        val duration = Duration.between(
            from,
            day.date.plusDays(1).atStartOfDay(zone).toInstant()
        ).seconds.toFloat()
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(26.dp)
                .semantics { applyDescription(this, description) }
        ) { drawIntervals(day, from, duration) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(text = "00:00", color = textMuted, fontSize = 10.sp)
            // Dividing by 60 turns the day's seconds into the minutes that tachoDuration expects.
            Text(
                text = tachoDuration((duration / 60).toLong()) + " de calendario",
                color = textMuted,
                fontSize = 10.sp
            )
            Text(text = "24:00", color = textMuted, fontSize = 10.sp)
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            totalsChips(totals)
        }
        // An absent UNKNOWN entry counts as zero, so the notice appears only when the day has time
        // without data.
        if ((totals[TachoActivity.UNKNOWN] ?: 0L) > 0L) {
            Text(
                text = "Este día tiene periodos sin dato; no se cuentan como descanso.",
                color = Color(0xFF985600),
                fontSize = 12.sp
            )
        }
        TextButton(onClick = { expanded = !expanded }) {
            expandLabel(day, expanded)
        }
        if (expanded) {
            // Only the first shownSegments segments are listed; each press of "Mostrar más
            // segmentos" adds another DefaultShownSegments until every segment is shown.
            day.intervals.take(shownSegments).forEach { interval ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = tachoActivityColor(interval.activity).copy(alpha = 0.06f),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    intervalLabel(interval, zone)
                }
            }
        }
        if (expanded && shownSegments < day.intervals.size) {
            TextButton(onClick = { shownSegments += DefaultShownSegments }) {
                Text(text = "Mostrar más segmentos", color = cobaltText)
            }
        }
    }
}

// Vehicle header data read from the tachograph file, with placeholders for missing dates.
@Composable
private fun VehicleSection(vehicle: TachoTechnicalVehicle) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Vehículo interpretado", fontWeight = FontWeight.SemiBold, color = brandNavy)
        if (vehicle.registrationNumber.isNotBlank()) {
            // The country suffix is added only when a registration nation is present.
            val country = vehicle.registrationNation.takeIf { it.isNotBlank() }?.let { " · país $it" }.orEmpty()
            Text("Matrícula: ${vehicle.registrationNumber}$country", fontSize = 13.sp, color = brandInk)
        }
        if (vehicle.vin.isNotBlank()) {
            Text("Bastidor: ${vehicle.vin}", fontSize = 13.sp, color = brandInk)
        }
        // Blank UTC bounds are replaced by placeholders, so the period line is always shown.
        val start = vehicle.availableFromUtc.ifBlank { "sin fecha inicial" }
        val end = vehicle.availableUntilUtc.ifBlank { "sin fecha final" }
        Text("Periodo disponible (UTC): $start → $end", fontSize = 12.sp, color = brandInk)
        Text("Datos de la cabecera del vehículo. El periodo disponible no acredita que se hayan descargado todas sus actividades.", fontSize = 12.sp, color = textMuted, lineHeight = 18.sp)
    }
}

// Label of the button that shows or hides the verified signature records.
@Composable
private fun RowScope.DetailsToggleText(report: TachoTechnicalReport, details: MutableState<Boolean>) {
    if (details.value) {
        Text("Ocultar registros verificados")
    } else {
        Text("Ver detalle de firmas · ${report.records.size}")
    }
}

/**
 * Parses the selected originals and reviews them, reusing the cache while the hashes and the
 * policy are the same and every original was read. Originals that can't be read are reported by
 * name and left out, and read again on the next call.
 */
internal fun tachographReviewResult(
    archive: TachographArchive,
    originals: List<TachoArchiveItem>,
    hashes: List<String>,
    policy: TachoCompliancePolicy,
    cache: TachographReviewCache,
): Pair<TachoComplianceReport?, List<String>> = synchronized(cache) {
    // The cache key is the sorted hash list paired with the policy. A hit returns the stored
    // result only when the previous run had no read errors, so originals that failed are tried
    // again on the next call.
    val key = hashes to policy
    if (cache.key == key && cache.errors.isEmpty()) return cache.report to cache.errors
    val errors = mutableListOf<String>()
    // Each original reuses its parsed input from the cache by hash, whatever the policy, and is
    // read and parsed from the archive only on a miss. A read or parse failure adds "name:
    // message" to the errors and drops that original from this evaluation.
    val parsed = originals.filter { it.hash in hashes }.mapNotNull { item ->
        val input = cache.parsed[item.hash] ?: try {
            TachoComplianceInput(item.hash, TachographData.read(archive.read(item.hash)))
        } catch (error: Exception) {
            errors += "${item.sourceName}: ${error.message ?: "no se puede leer"}"
            null
        }
        input?.let { item.hash to it }
    }.toMap()
    // Evaluation always runs again on a miss, even when every input came from the cache, because
    // the policy may be the only part of the key that changed.
    val report = TachographCompliance.evaluate(parsed.values.toList(), TachoComplianceOptions(policy))
    // Replacing parsed with this call's map drops inputs of originals that are no longer selected;
    // failed originals are absent and will be read again.
    cache.parsed = parsed
    cache.report = report
    cache.errors = errors
    // All fields are written inside the synchronized block, so a second call on the same cache
    // waits and then finds the complete result for this key.
    cache.key = key
    report to errors
}

private fun TachoReviewDay.totalMinutes(activity: TachoActivity): Long =
    intervals.filter { it.activity == activity }.sumOf { it.minutes }

/**
 * Picker label built from the display name, the masked number and the issuer text.
 */
private fun driverLabel(driver: TachoDriverComplianceReport): String =
    "${driver.identity.displayName} · ${driver.identity.maskedNumber} · ${tachoIssuerLabel(driver.identity)}"

/**
 * joinToString uses ", " as separator and includes every activity, zero totals too, after the date
 * and the zone id.
 */
private fun describeDay(day: TachoReviewDay, totals: Map<TachoActivity, Long>, zone: ZoneId): String =
    "${day.date.tachoLongDate()} (${zone.id}): " + totals.entries.joinToString { describeEntry(it) }

@Composable
private fun FlowRowScope.issueChips(day: TachoReviewDay, issueCount: Int, onIssues: () -> Unit) {
    Text(day.date.tachoLongDate(), color = brandNavy, fontWeight = FontWeight.Bold)
    // The button appears only when the day has issues; it opens the issue list filtered to this
    // day.
    if (issueCount > 0) TextButton(onClick = onIssues) { issueReviewText(issueCount) }
}

@Composable
private fun FlowRowScope.totalsChips(totals: Map<TachoActivity, Long>) {
    // Only activities with time on this day get a chip.
    totals.filterValues { it > 0 }.forEach { (activity, minutes) ->
        Surface(color = tachoActivityColor(activity).copy(alpha = 0.12f), shape = RoundedCornerShape(8.dp)) {
            activityLine(activity, minutes)
        }
    }
}

@Composable
private fun RowScope.expandLabel(day: TachoReviewDay, expanded: Boolean) {
    Text(if (expanded) "Ocultar tramos" else "Ver ${day.intervals.size} tramos del día")
}

@Composable
private fun intervalLabel(interval: TachoComplianceInterval, zone: ZoneId) {
    // The reason is appended only when it is non-blank, which is how the UNKNOWN gap intervals
    // from tachoReviewWindow show their coverage text.
    Text(
        "${tachoReviewTime(interval.start, zone)} → ${tachoReviewTime(interval.end, zone)} · ${tachoReviewLabel(interval.activity)} · " +
            tachoDuration(interval.minutes) + interval.reason.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = brandInk,
        fontSize = 12.sp,
    )
}

@Composable
private fun RowScope.TachographComplianceRetryLabel() {
    Text("Volver a calcular")
}

@Composable
private fun RowScope.TachographComplianceArchiveLabel() {
    Text("Ir a descargas y archivo")
}

@Composable
private fun TachographComplianceIssueCard(issue: TachoComplianceIssue, zone: ZoneId) {
    TachographReviewCard {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Any severity other than POSSIBLE_INFRINGEMENT shows as a "Revisar" pill with the
            // warning tone.
            ErpStatusPill(
                if (issue.severity == TachoComplianceSeverity.POSSIBLE_INFRINGEMENT) "Posible incumplimiento" else "Revisar",
                if (issue.severity == TachoComplianceSeverity.POSSIBLE_INFRINGEMENT) "danger" else "warning",
            )
            Text(issue.title, color = brandNavy, fontWeight = FontWeight.Bold)
        }
        Text(issue.explanation, color = brandInk, fontSize = 13.sp)
        // The time line appears only for dated issues, and an issue without an end shows "sin
        // fin".
        issue.start?.let { start ->
            Text("${tachoReviewInstant(start, zone)} → ${issue.end?.let { tachoReviewInstant(it, zone) } ?: "sin fin"}", color = textMuted, fontSize = 12.sp)
        }
        tachoIssueComparison(issue)?.let { Text(it, color = brandInk, fontSize = 12.sp) }
        Text(issue.action, color = textMuted, fontSize = 12.sp)
        // The source link is labelled with the issue's filter group.
        TachographSourceLink("Fuente: ${tachoIssueGroup(issue).label}", issue.sourceUrl)
    }
}

/**
 * Emits every list item of the panel in order: a header item with selectors, date fields and
 * actions, then optional help, progress, error and warning cards. Only when a review window exists
 * does it add the summary, the view chips, the chosen view and the sources section. Its name
 * matches the BoxWithConstraintsScope function, and the receiver decides which one a call reaches.
 */
private fun LazyListScope.tachographCompliancePanelContent(
    cardWarnings: List<String>,
    errors: List<String>,
    loading: Boolean,
    report: TachoComplianceReport?,
    drivers: List<TachoDriverComplianceReport>,
    reviewWindow: TachoReviewWindow?,
    selectedDriver: TachoDriverComplianceReport?,
    visibleIssues: List<TachoComplianceIssue>,
    reviewZone: ZoneId,
    range: TachoReviewRange?,
    selectedCard: MutableState<String?>,
    policy: TachoCompliancePolicy,
    onPolicy: (TachoCompliancePolicy) -> Unit,
    firstInput: MutableState<String>,
    lastInput: MutableState<String>,
    latestAvailable: Pair<LocalDate, LocalDate>?,
    onRetry: () -> Unit,
    onOpenArchive: () -> Unit,
    showGuide: MutableState<Boolean>,
    detailView: MutableState<String>,
    issueDay: MutableState<LocalDate?>,
    issueGroup: MutableState<TachoIssueGroup>,
    selectedDriverKey: String?,
    showSources: MutableState<Boolean>,
) {
    // The header pieces share one item, so they scroll as a block. Each BoxWithConstraints
    // supplies the maxWidth its layout tests.
    item {
        PageHeader("Revisión de actividad", "Conducción, pausas, descansos y tiempo de trabajo de los originales de esta empresa.")
        BoxWithConstraints { tachographCompliancePanelContent(drivers, selectedDriver, loading, selectedCard, policy, onPolicy) }
        BoxWithConstraints { TachographCompliancePanelLayout(firstInput, lastInput) }
        // The validation message shows only when a driver exists; without one, no window is built
        // anyway.
        if (range == null && selectedDriver != null) Text("Indica un periodo válido de hasta 366 días (AAAA-MM-DD).", color = alertRed, fontSize = 12.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TachographComplianceDayChips(latestAvailable?.let { it.first.toString() to it.second.toString() }, firstInput, lastInput, loading)
            TachographComplianceActions(onRetry, loading, onOpenArchive, showGuide)
        }
    }
    if (showGuide.value) item { TachographActivityHelp() }
    if (loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
    // Each read error from tachographReviewResult gets its own card.
    errors.forEach { error -> item { GuidanceCard("Original no incluido", error, tone = "warning") } }
    report?.warnings?.forEach { warning -> item { GuidanceCard("Alcance de la revisión", warning, tone = "info") } }
    cardWarnings.forEach { warning -> item { GuidanceCard("Continuidad de la tarjeta", warning, tone = "warning") } }
    // Shown only after a finished review that produced no drivers, not while loading or before the
    // first result.
    if (report != null && !loading && drivers.isEmpty()) {
        item { GuidanceCard("Sin conductores analizables", "Importa descargas de tarjeta de conductor en Descargas y archivo.", tone = "warning") }
    }
    // Without a window nothing more is added, which also hides the sources toggle and the excluded
    // list at the end.
    val window = reviewWindow ?: return
    // The driver key goes into the item keys, so switching drivers yields new keys for rules and
    // days.
    val driverKey = selectedDriverKey.orEmpty()
    item {
        TachographReviewCard {
            SummaryTotals(
                window.issues.count { it.severity == TachoComplianceSeverity.POSSIBLE_INFRINGEMENT },
                window.issues.count { it.severity == TachoComplianceSeverity.REVIEW_REQUIRED },
                window.minutes[TachoActivity.UNKNOWN] ?: 0L,
                detailView, issueDay, issueGroup,
            )
        }
    }
    item { FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { FilterChips(detailView, issueDay, window) } }
    // Any value other than "issues" or "rules" shows the daily activity view.
    when (detailView.value) {
        "issues" -> {
            item { FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { IssueGroupChips(issueGroup) } }
            issueDay.value?.let { day -> item { Text("Avisos del ${day.tachoLongDate()}", color = textMuted, fontSize = 12.sp) } }
            // The empty message reflects the day and group filters, not the window total.
            if (visibleIssues.isEmpty()) item { Text("Sin avisos en esta selección.", color = textMuted) }
            // Issue items carry no key, so Compose keys them by position.
            items(visibleIssues) { issue -> TachographComplianceIssueCard(issue, reviewZone) }
        }
        "rules" -> items(selectedDriver?.rules.orEmpty(), key = { "rule-$driverKey-${it.ruleId}" }) { rule ->
            TachographReviewCard {
                // Rules come from the selected driver's report rather than the window, so they do
                // not change with the date range.
                Text(rule.title, color = brandNavy, fontWeight = FontWeight.Bold)
                Text(tachoRuleLabel(rule.status), color = brandInk, fontSize = 13.sp)
                Text(rule.explanation, color = textMuted, fontSize = 12.sp)
                TachographSourceLink("Norma aplicable", rule.sourceUrl)
            }
        }
        else -> items(window.days, key = { "timeline-$driverKey-${it.date}" }) { day ->
            TachographActivityDay(day, reviewZone, tachoIssuesForDay(window.issues, day.date, reviewZone).size) {
                // Each day's count comes from tachoIssuesForDay over the window issues. The tap
                // switches to the issue view filtered to that day, and the group filter stays as
                // it was.
                detailView.value = "issues"
                issueDay.value = day.date
            }
        }
    }
    // The sources card appears whenever a report exists and a window was built.
    report?.let { item { TachographReviewCard { ShowSourcesSection(showSources, it) } } }
    // Each excluded original shows the first 12 characters of its hash with its reason.
    if (showSources.value) report?.excluded?.forEach { excluded ->
        item { Text("${excluded.hash.take(12)} · ${excluded.reason}", color = textMuted, fontSize = 12.sp) }
    }
}
