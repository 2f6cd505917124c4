/*
 * Renders the filter bar above a documents list, picking a row or a column from the width its
 * parent box allows. Both layouts show a text search and a service-date picker tied to the same
 * two caller-owned MutableState holders, so the entered text and the chosen period carry over when
 * the layout switches. Edits go through separate wide and narrow handler functions.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Filter controls for the documents list: side by side on wide layouts, stacked otherwise.
@Composable
private fun BoxWithConstraintsScope.DocumentsFilters(
    search: MutableState<String>,
    period: MutableState<String>,
) {
    // maxWidth is the incoming maximum width constraint; exactly 720dp takes the row, while 719dp
    // falls to the stacked column.
    if (maxWidth >= 720.dp) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the search field whatever the fixed 185dp picker and the 10dp gap
            // leave, e.g. an 800dp row yields 605dp.
            SearchField(
                searchValue(search),
                remember { { value: String -> wideSearchChanged(search, value) } },
                "Referencia, matr\u00edcula, conductor o trayecto\u2026",
                Modifier.weight(1.0f),
            )
            // The four period keys appear in this order, and the selected one is read from period
            // on each recomposition.
            SimplePicker(
                "Fecha del servicio",
                listOf("all", "today", "week", "month"),
                periodValue(period),
                remember { { value: String -> wideTypeLabel(value) } },
                remember { { value: String -> widePeriodChanged(period, value) } },
                Modifier.width(185.dp),
                compact = true,
            )
        }
    } else {
        // The narrow placeholder is shorter and omits the route wording, since the field has less
        // room.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SearchField(
                searchValue(search),
                remember { { value: String -> narrowSearchChanged(search, value) } },
                "Referencia, matr\u00edcula o conductor\u2026",
                Modifier.fillMaxWidth(),
            )
            SimplePicker(
                "Fecha del servicio",
                listOf("all", "today", "week", "month"),
                periodValue(period),
                remember { { value: String -> narrowTypeLabel(value) } },
                remember { { value: String -> narrowPeriodChanged(period, value) } },
                Modifier.fillMaxWidth(),
                compact = true,
            )
        }
    }
}

/**
 * Reading value during composition makes the calling composable recompose when this state changes.
 */
internal fun actionsValue(actions: MutableState<Boolean>): Boolean = actions.value
