/*
 * Shows an editable list of circuit reservation rows, each with a checkbox, its label, a "+"
 * button and, while selected, departure and return time fields. The composable keeps no state of
 * its own: every edit builds a new list in which only the touched row is replaced through copy,
 * then passes it to onChange. The caller must pass that list back in as rows for the change to
 * appear. While busy is true, every control is disabled.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.util.CircuitReservationEditRow

@Composable
fun CircuitReservationFields(
    rows: List<CircuitReservationEditRow>,
    busy: Boolean,
    onChange: (List<CircuitReservationEditRow>) -> Unit,
) {
    // Rows are found by position, not by equality, because "+" can add rows equal to an existing
    // one. For example, editing index 2 rebuilds the list and replaces only element 2.
    rows.forEachIndexed { index, row ->
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = row.selected,
                    onCheckedChange = { selected ->
                        onChange(rows.mapIndexed { i, item -> if (i == index) item.copy(selected = selected) else item })
                    },
                    enabled = !busy,
                )
                Text(row.label, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // Appends a selected copy of this row with empty times, up to 100 rows in total.
                TextButton(
                    enabled = !busy && rows.size < 100,
                    onClick = {
                        onChange(rows + row.copy(start = "", end = "", selected = true))
                    },
                ) { Text("+") }
            }
            // Unchecking a row only changes selected, so its start and end text stay in the row
            // and show again when it is rechecked.
            if (row.selected) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The typed text goes into the row as entered, with no format check; the
                    // placeholder only hints at the expected form.
                    OutlinedTextField(
                        value = row.start,
                        onValueChange = { value ->
                            onChange(rows.mapIndexed { i, item -> if (i == index) item.copy(start = value) else item })
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text("Salida") },
                        placeholder = { Text("08:30") },
                        singleLine = true,
                        enabled = !busy,
                    )
                    OutlinedTextField(
                        value = row.end,
                        onValueChange = { value ->
                            onChange(rows.mapIndexed { i, item -> if (i == index) item.copy(end = value) else item })
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text("Vuelta") },
                        placeholder = { Text("13:05") },
                        singleLine = true,
                        enabled = !busy,
                    )
                }
            }
        }
    }
}
