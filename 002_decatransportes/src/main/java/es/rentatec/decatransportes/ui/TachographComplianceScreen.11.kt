package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.tachograph.TachoActivity
import es.rentatec.decatransportes.tachograph.TachoCompliancePolicy
import es.rentatec.decatransportes.tachograph.TachoComplianceReport
import java.time.Duration
import java.time.Instant
import java.time.LocalDate

/**
 * Writing to the MutableState triggers recomposition of everything that reads it.
 */
private fun setIssueDay(issueDayState: MutableState<LocalDate>, issueDay: LocalDate) {
    issueDayState.value = issueDay
}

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
    // Arguments are passed by position, so their order must match TachographCompliancePanel's
    // parameter order.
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
 * Uses the same "label: duration" text as activityLine, so entry.value is formatted by
 * tachoDuration in the same way.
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

private fun applyDescription(
    receiver: SemanticsPropertyReceiver,
    description: String,
) {
    // This replaces any earlier description on the node; screen readers announce this text.
    receiver.contentDescription = description
}

// Each interval becomes a bar whose position and width are proportional to its share of the day's span.
private fun DrawScope.drawIntervals(
    day: TachoReviewDay,
    from: Instant,
    totalSeconds: Float,
) {
    // Positions scale the gap from `from` to each start against totalSeconds, which must be
    // positive for finite coordinates. On a 1000 px canvas with totalSeconds 86400, a 06:00–09:00
    // interval gets x = 250 and width 125. Duration.seconds drops fractions of a second, and a
    // start before `from` gives a negative x that falls off the left edge.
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

/**
 * take(12) returns shorter labels whole and adds no ellipsis to longer ones.
 */
private fun truncateLabel(label: String): CharSequence {
    return label.take(12)
}
