package es.rentatec.decatransportes.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.tachograph.CardIdentity
import es.rentatec.decatransportes.tachograph.TachoComplianceIssue
import es.rentatec.decatransportes.tachograph.TachoCompliancePolicy
import es.rentatec.decatransportes.tachograph.TachoComplianceReport
import es.rentatec.decatransportes.tachograph.TachoComplianceSeverity
import es.rentatec.decatransportes.tachograph.TachoDriverComplianceReport
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun TachographCompliancePanel(
    report: TachoComplianceReport?, errors: List<String>, loading: Boolean,
    policy: TachoCompliancePolicy, onPolicy: (TachoCompliancePolicy) -> Unit, onRetry: () -> Unit,
    onOpenArchive: () -> Unit, modifier: Modifier = Modifier
) {
    val drivers = report?.drivers.orEmpty()
    val cardWarnings = report?.cardContinuityWarnings.orEmpty()
    // Holds the driver key of the selected card; falls back to the first driver when nothing matches.
    val selectedCard = remember { mutableStateOf<String?>(null) }
    val selectedDriver = drivers.firstOrNull { tachoDriverKey(it.identity) == selectedCard.value }
        ?: drivers.firstOrNull()
    val selectedDriverKey = selectedDriver?.identity?.let(::tachoDriverKey)
    val reviewZone = report?.options?.calendarZone ?: ZoneId.of("Europe/Madrid")
    // Default review range: the last 14 days of the driver's timeline, clipped to its first day.
    val latestAvailable = remember(selectedDriver, reviewZone) {
        val timeline = selectedDriver?.timeline.orEmpty()
        if (timeline.isEmpty()) null else {
            val from = timeline.minOf { it.start }.atZone(reviewZone).toLocalDate()
            // Timeline ends are treated as exclusive, so an end exactly at midnight counts toward
            // the previous day.
            val to = timeline.maxOf { it.end }.minusNanos(1).atZone(reviewZone).toLocalDate()
            // With the last day on the 20th, the start is the 7th (20 − 13), giving 14 days
            // inclusive, unless the timeline begins later.
            maxOf(from, to.minusDays(13)) to to
        }
    }
    // Keyed on the driver and its default range, so switching driver resets the typed dates while
    // edits survive recomposition.
    val firstInput = remember(selectedDriverKey, latestAvailable) {
        mutableStateOf(latestAvailable?.first?.toString().orEmpty())
    }
    val lastInput = remember(selectedDriverKey, latestAvailable) {
        mutableStateOf(latestAvailable?.second?.toString().orEmpty())
    }
    val range = remember(firstInput.value, lastInput.value) {
        tachoReviewRange(firstInput.value, lastInput.value)
    }
    // A null range leaves no review window, and the issue list then stays empty.
    val reviewWindow = remember(selectedDriver, range, reviewZone) {
        range?.let { selectedDriver?.let { driver -> tachoReviewWindow(driver, it, reviewZone) } }
    }
    val detailView = remember(selectedDriverKey) { mutableStateOf("activity") }
    val issueGroup = remember(selectedDriverKey) { mutableStateOf(TachoIssueGroup.ALL) }
    // Cleared when the driver or either typed date changes, so a day picked under an old range
    // cannot hide every issue in the new one.
    val issueDay = remember(selectedDriverKey, firstInput.value, lastInput.value) {
        mutableStateOf<LocalDate?>(null)
    }
    val showGuide = remember { mutableStateOf(false) }
    val showSources = remember { mutableStateOf(false) }
    // Possible infringements first, then the most recent issues first.
    val visibleIssues = remember(
        reviewWindow, issueGroup.value, issueDay.value, reviewZone
    ) {
        // A chosen day narrows the window's issues first; without one, the whole window is used.
        val scopedByDay = issueDay.value?.let { day ->
            tachoIssuesForDay(reviewWindow?.issues.orEmpty(), day, reviewZone)
        } ?: reviewWindow?.issues.orEmpty()
        scopedByDay
            .filter { issueGroup.value == TachoIssueGroup.ALL || tachoIssueGroup(it) == issueGroup.value }
            .sortedWith(compareBy<TachoComplianceIssue> {
                // False sorts before true, so possible infringements come first.
                it.severity != TachoComplianceSeverity.POSSIBLE_INFRINGEMENT
            }.thenByDescending { it.start ?: Instant.MIN })
    }
    val reviewListState = rememberLazyListState()
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(
            modifier = Modifier
                .widthIn(max = 1280.dp)
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // The end padding leaves room for the 10dp scrollbar, which shares this list state.
            LazyColumn(
                state = reviewListState,
                modifier = Modifier.fillMaxSize().padding(end = 16.dp),
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                tachographCompliancePanelContent(
                    cardWarnings, errors, loading, report, drivers, reviewWindow,
                    selectedDriver, visibleIssues, reviewZone, range, selectedCard,
                    policy, onPolicy, firstInput, lastInput, latestAvailable,
                    onRetry, onOpenArchive, showGuide, detailView, issueDay,
                    issueGroup, selectedDriverKey, showSources
                )
            }
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter2(reviewListState),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(10.dp)
            )
        }
    }
}

enum class TachoIssueGroup(val title: String) {
    ALL("Todo"),
    RULES("Reglas"),
    CARD("Tarjeta"),
    EVIDENCE("Datos"),
    INFORMATION("Aviso")
}

private fun LocalDate?.tachoShortDate(): String =
    this?.format(DateTimeFormatter.ofPattern("dd/MM")) ?: "Sin fecha"

private fun LocalDate?.tachoLongDate(): String =
    this?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) ?: "Sin fecha"

/**
 * The expiry date is part of the key, so a card with a different expiry gets its own selection
 * entry.
 */
fun tachoDriverKey(identity: CardIdentity): String =
    "${identity.driverName}|${identity.cardNumber}|${identity.expiryDate}"

/**
 * Order matters: INFORMATION severity wins over any text match, and evidence mentioning both
 * "datos" and "tarjeta" lands in EVIDENCE.
 */
fun tachoIssueGroup(issue: TachoComplianceIssue): TachoIssueGroup =
    when {
        issue.severity == TachoComplianceSeverity.INFORMATION -> TachoIssueGroup.INFORMATION
        "datos" in issue.evidence.lowercase() -> TachoIssueGroup.EVIDENCE
        "tarjeta" in issue.evidence.lowercase() || "tarjetas" in issue.ruleReference.lowercase() -> TachoIssueGroup.CARD
        else -> TachoIssueGroup.RULES
    }
