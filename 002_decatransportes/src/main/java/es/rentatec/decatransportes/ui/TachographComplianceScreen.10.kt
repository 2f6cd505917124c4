/*
 * Builds the lazy-list rows of a tachograph compliance review panel. The rows run in order:
 * summary and filters, optional help, continuity warnings and errors, an empty state, the selected
 * driver's detail, and finally the report's sources. The caller owns all UI state as MutableState
 * parameters. The rows read and write that state directly, so a tap in one row changes what the
 * others show on the next recomposition. Item keys are built from indexes and identifiers so that
 * rows keep their identity when the lists change.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.tachograph.TachoComplianceExcluded
import es.rentatec.decatransportes.tachograph.TachoComplianceIssue
import es.rentatec.decatransportes.tachograph.TachoCompliancePolicy
import es.rentatec.decatransportes.tachograph.TachoComplianceReport
import es.rentatec.decatransportes.tachograph.TachoDriverComplianceReport
import java.time.LocalDate
import java.time.ZoneId

/**
 * Header row for the activity view: a title counting the window's days (a 7-day window reads "7
 * días"), a note that local time carries its UTC offset and that clock-change days can last 23 or
 * 25 hours, and a colour legend.
 */
@Composable
private fun activityHeader(window: TachoReviewWindow, itemScope: LazyItemScope) = with(itemScope) {
    Text("3. L\u00ednea de actividad \u00b7 ${window.days.size} d\u00edas", fontWeight = FontWeight.Bold, fontSize = 20.sp, color = brandNavy)
    Text(
        "Hora local con su desfase UTC en los tramos. Los d\u00edas de cambio horario pueden durar 23 o 25 horas.",
        color = textMuted,
        fontSize = 12.sp
    )
    // FlowRow wraps the five legend entries onto further lines when the row is too narrow, with
    // 14dp between entries and 6dp between lines.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        TogoLegendItem(colorActivityDriving, "Conducci\u00f3n")
        TogoLegendItem(colorActivityWork, "Trabajo")
        TogoLegendItem(colorActivityAvailability, "Disponibilidad")
        TogoLegendItem(colorActivityRest, "Descanso")
        TogoLegendItem(colorActivityUnknown, "Sin datos o inseguro")
    }
}

/**
 * Produces "timeline-<driverKey>-<date>", so each day's row gets a new key when another driver is
 * selected, and lazy state from one driver's day is not reused for another's.
 */
private fun timelineKey(driverKey: String, day: TachoReviewDay) = "timeline-$driverKey-${day.date}"

/**
 * Wraps the sources content in a review card and passes the showSources state through unchanged.
 */
@Composable
private fun sourcesItem(showSources: MutableState<Boolean>, report: TachoComplianceReport, itemScope: LazyItemScope) = with(itemScope) {
    TachographReviewCard {
        sourcesCardContent(showSources, report, this)
    }
}

/**
 * The key depends only on position, so two identical warning messages still get distinct keys.
 */
private fun warningKey(index: Int, message: String) = "scope-warning-$index"

/**
 * Combining the index with the file hash keeps keys unique even when two excluded entries share a
 * hash.
 */
private fun excludedKey(index: Int, file: TachoComplianceExcluded) = "excluded-$index-${file.hash}"

// Accessors for the panel's delegated state.
private fun readSelectedCard(selectedCard: MutableState<String>): String = selectedCard.value
private fun writeSelectedCard(selectedCard: MutableState<String>, value: String) {
    selectedCard.value = value
}
private fun readFirst(first: MutableState<String>): String = first.value
private fun writeFirst(first: MutableState<String>, value: String) {
    first.value = value
}
private fun readLast(last: MutableState<String>): String = last.value
private fun writeLast(last: MutableState<String>, value: String) {
    last.value = value
}
private fun readDetailView(detailView: MutableState<String>): String = detailView.value
private fun writeDetailView(detailView: MutableState<String>, value: String) {
    detailView.value = value
}
private fun readIssueGroup(issueGroup: MutableState<TachoIssueGroup>): TachoIssueGroup = issueGroup.value
private fun writeIssueGroup(issueGroup: MutableState<TachoIssueGroup>, group: TachoIssueGroup) {
    issueGroup.value = group
}
/**
 * Only a reader exists for issueDay; the timeline callback assigns issueDay.value directly.
 */
private fun readIssueDay(issueDay: MutableState<LocalDate>): LocalDate = issueDay.value

/**
 * Each flag and nullable argument decides which rows are emitted. The detail rows depend on
 * detailView, while issueDay and issueGroup link the activity timeline to the issues view.
 */
private fun LazyListScope.tachographPanelItems(
    loading: Boolean,
    errors: List<String>,
    continuityWarnings: List<String>,
    report: TachoComplianceReport?,
    drivers: List<TachoDriverComplianceReport>,
    driver: TachoDriverComplianceReport?,
    driverKey: String,
    window: TachoReviewWindow?,
    visibleIssues: List<TachoComplianceIssue>,
    range: TachoReviewRange,
    bounds: Pair<LocalDate, LocalDate>?,
    policy: TachoCompliancePolicy,
    onPolicy: (TachoCompliancePolicy) -> Unit,
    onRetry: () -> Unit,
    onOpenArchive: () -> Unit,
    selectedCard: MutableState<String>,
    first: MutableState<String>,
    last: MutableState<String>,
    detailView: MutableState<String>,
    issueDay: MutableState<LocalDate>,
    issueGroup: MutableState<TachoIssueGroup>,
    showHelp: MutableState<Boolean>,
    showSources: MutableState<Boolean>,
    zone: ZoneId
) {
    item { summarySection() }

    // The summary row receives the driver list, card selection, date bounds, policy and callbacks,
    // so the user's filter choices are all made there.
    item {
        panelSummaryItem(zone, driver, range, loading, drivers, selectedCard, policy, onPolicy, first, last, bounds, onRetry, onOpenArchive, showHelp, this)
    }

    // The help card appears only while showHelp is true.
    if (showHelp.value) item { descriptionCard() }
    if (continuityWarnings.isNotEmpty()) item { continuityItem(continuityWarnings, this) }

    if (errors.isNotEmpty()) item { errorsItem(errors, this) }

    // The empty state needs a loaded report with zero drivers; a null report shows nothing here.
    if (!loading && report != null && drivers.isEmpty()) item { emptyState() }
    // Driver detail appears only when both window and driver are present and loading has finished.
    // This null check also lets the rows below use window and driver as non-null.
    if (window != null && driver != null && !loading) {
        item { driverHeaderItem(driver, range, window, this) }
        item { detailSelectorItem(window, detailView, issueDay, issueGroup, this) }
        item { detailTabsItem(detailView, issueDay, window, this) }
        // detailView is matched against the literals "issues", "rules" and "activity"; any other
        // value leaves just the header, selector and tabs.
        if (readDetailView(detailView) == "issues") item { issuesItem(visibleIssues, issueDay, window, issueGroup, this) }
        if (readDetailView(detailView) == "issues") {
            itemsIndexed(
                visibleIssues,
                key = { index, issue -> issueKey(index, issue) }
            ) { _, issue ->
                TachographReviewCard {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("${issue.date} ${issue.code}", fontWeight = FontWeight.Bold, color = brandNavy)
                        Text(issue.explanation, fontWeight = FontWeight.SemiBold)
                        Text(issue.expected, color = textMuted, fontSize = 12.sp)
                        Text("Medido: ${issue.measured}", color = alertRed, fontSize = 12.sp)
                        Text("Evidencia: ${issue.evidence}", color = textMuted, fontSize = 12.sp)
                        // take(8) shows at most the first 8 characters of the window id; a shorter
                        // id is shown whole.
                        Text("Incertidumbre: ${issue.uncertaintyMinutes} min; ventana: ${issue.windowId.take(8)}", color = textMuted, fontSize = 12.sp)
                        if (issue.hasCriticalUncertainty) {
                            // Both arguments are null, so the warning is shown without a recovery
                            // action.
                            CriticalUncertaintyWarning(recoveryButtonText = null, onRecoveryClick = null)
                        }
                        // Every issue card calls the same onOpenArchive callback; no issue data is
                        // passed to it.
                        TextButton(onClick = onOpenArchive) {
                            Text("Abrir archivo")
                        }
                    }
                }
            }
        }
        if (readDetailView(detailView) == "rules") item { rulesHeader() }

        if (readDetailView(detailView) == "rules") {
            items(
                driver.rules,
                key = { rule -> ruleKey(rule) }
            ) { rule ->
                TachographReviewCard {
                    Text(rule.rule, fontWeight = FontWeight.Bold, color = brandNavy)
                    // The rule card's subtitle shows the rule's state and its cannotSay value.
                    Text("Evaluado: ${rule.state}; s\u00ed cubre: ${rule.cannotSay}", fontSize = 12.sp, color = textMuted)
                }
            }
        }
        if (readDetailView(detailView) == "activity") item { activityHeader(window, this) }
        if (readDetailView(detailView) == "activity") {
            items(
                window.days,
                key = { day -> timelineKey(driverKey, day) }
            ) { day ->
                TachographReviewCard {
                    Text(day.date.toString(), fontWeight = FontWeight.Bold, color = brandNavy)
                    // Each day in the window gets its own timeline card, keyed per driver and
                    // date.
                    TogoActivityTimeline(
                        daySegments = day.intervals,
                        zoneId = zone,
                        selectedGroup = readIssueGroup(issueGroup).takeIf { readIssueDay(issueDay) == day.date },
                        onSelectGroup = { group ->
                            issueDay.value = day.date
                            writeIssueGroup(issueGroup, group)
                            writeDetailView(detailView, "issues")
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }

    // The sources rows depend only on the report, not on loading or driver selection, so they
    // still appear while a reload is in progress.
    if (report != null) {
        item { sourcesItem(showSources, report, this) }
        // With showSources on, each report warning becomes its own list row after the sources card
        // rather than part of it.
        if (showSources.value) {
            itemsIndexed(
                report.warnings,
                key = { index, message -> warningKey(index, message) }
            ) { _, warning ->
                Text("\u2022 $warning", color = Color.White, fontSize = 12.sp)
            }
        }
        // Excluded files follow the warnings as separate rows, each showing the file name and the
        // reason it was left out.
        if (showSources.value) {
            itemsIndexed(
                report.excluded,
                key = { index, file -> excludedKey(index, file) }
            ) { _, excluded ->
                Text("\u2022 ${excluded.name}: ${excluded.reason}", color = Color.White, fontSize = 12.sp)
            }
        }

    }
}
