package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.collections.forEach
import kotlin.collections.listOf

// Places the two date fields side by side when there is room, stacked otherwise.
@Composable
private fun BoxWithConstraintsScope.TachographCompliancePanelLayout(
    firstState: MutableState<String>,
    lastState: MutableState<String>,
) {
    // Each field takes its modifier from the caller because weight is only available inside the
    // Row scope, while the Column uses fillMaxWidth.
    val firstField = @Composable { modifier: Modifier -> TachographComplianceFieldFirst(firstState, modifier) }
    val lastField = @Composable { modifier: Modifier -> TachographComplianceFieldLast(lastState, modifier) }
    // At 480dp or wider both fields share one row. Each weight of 1f takes half of the width left
    // after the 12dp gap, so 480dp gives 234dp per field.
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
    // The chips stay disabled until bounds exist and while loading, so a click always passes
    // non-null bounds.
    listOf(7L, 14L, 28L, 56L).forEach { days ->
        OutlinedButton(
            onClick = { selectDaysRange(bounds, days, firstState, lastState) },
            enabled = bounds != null && !loading,
        ) {
            TachographComplianceDayLabel(days)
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
    // Retry is disabled during loading, while the archive button stays enabled.
    OutlinedButton(onClick = onRetry, enabled = !loading) {
        TachographComplianceRetryLabel()
    }
    TextButton(onClick = onOpenArchive) {
        TachographComplianceArchiveLabel()
    }
    // Remembered without keys, so the same lambda is reused across recompositions. It reads the
    // state when clicked, so each click flips whatever value is current at that moment.
    val toggleHelp = remember {
        {
            val next = !isHelpShown(showHelpState)
            setHelpShown(showHelpState, next)
        }
    }
    TextButton(onClick = toggleHelp) {
        TachographComplianceHelpLabel(showHelpState)
    }
}
