package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.YearMonth

// Content of the company screen's width-constrained box: the status chip and the month
// controls go side by side in a row when there is room, otherwise they are stacked in a column.
@Composable
private fun BoxWithConstraintsScope.AllowancesCompanyContent(
    data: AllowanceSnapshot,
    showSettings: MutableState<Boolean>,
    serviceOffset: MutableIntState,
    entryLimit: MutableIntState,
    month: MutableState<YearMonth>,
    busy: MutableState<Boolean>
) {
    // maxWidth is the box's incoming maximum constraint, not the screen width, so the layout
    // follows the space given to the box; exactly 650dp counts as wide.
    if (maxWidth >= 650.dp) {
        // Wide: status chip on the left, month controls pushed to the right.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AllowancesStatusChip(data = data, showSettings = showSettings)
            // The weighted spacer takes all leftover row width, which only exists because the row
            // fills the width.
            Spacer(Modifier.weight(1f))
            AllowancesMonthControls(
                serviceOffset = serviceOffset, entryLimit = entryLimit, month = month, busy = busy
            )
        }
    } else {
        // Narrow: stack them in a column.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            // Both branches get the same hoisted state objects, so crossing the width threshold
            // rebuilds the chip and controls without losing settings, month or busy values.
            AllowancesStatusChip(data = data, showSettings = showSettings)
            AllowancesMonthControls(
                serviceOffset = serviceOffset, entryLimit = entryLimit, month = month, busy = busy
            )
        }
    }
}
