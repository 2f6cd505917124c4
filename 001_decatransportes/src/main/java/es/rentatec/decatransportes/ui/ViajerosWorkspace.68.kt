/*
 * Draws the document filters and writes every user edit straight into two MutableState holders
 * owned by the caller, so the caller always reads the current search text and period key. A small
 * helper reads a Boolean state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Documents filters: search field and service-date picker side by side when the
// available width is at least 720dp, stacked in a column otherwise.
@Composable
private fun BoxWithConstraintsScope.DocumentsFilters(
    documentSearch: MutableState<String>,
    documentPeriod: MutableState<String>,
) {
    // maxWidth comes from BoxWithConstraintsScope, so this must be called inside a
    // BoxWithConstraints; a 700dp box takes the stacked branch.
    if (maxWidth >= 720.dp) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // weight(1f) gives the search field all row width left after the fixed 185dp picker.
            SearchField(
                documentSearch.value,
                { documentSearch.value = it },
                "Referencia, matrícula, conductor o trayecto…",
                Modifier.weight(1f)
            )
            // The period keys are stored in documentPeriod exactly as listed, so readers must
            // match these strings.
            SimplePicker("Fecha del servicio", listOf("all", "today", "week", "month"), documentPeriod.value, { it }, { documentPeriod.value = it }, Modifier.width(185.dp), compact = true)
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            SearchField(
                documentSearch.value,
                { documentSearch.value = it },
                "Referencia, matrícula o conductor…",
                Modifier.fillMaxWidth()
            )
            // Keep this option list identical to the row branch above.
            SimplePicker("Fecha del servicio", listOf("all", "today", "week", "month"), documentPeriod.value, { it }, { documentPeriod.value = it }, Modifier.fillMaxWidth(), compact = true)
        }
    }
}

/**
 * Returns the value at call time only, not a live binding.
 */
fun actionsFlag(actions: MutableState<Boolean>): Boolean {
    return actions.value
}
