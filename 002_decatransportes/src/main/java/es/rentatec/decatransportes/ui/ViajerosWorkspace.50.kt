/*
 * Renders a contractor panel inside a Column: a form with name and NIF/CIF fields plus a save
 * button, then the saved contractors, each with a delete button. The typed text is read and
 * written through the two MutableState objects passed in, and the save button hands the current
 * pair to onSaveContractor. The form stacks or lines up its fields depending on the available
 * width. The list is drawn straight from the contractors parameter, so it changes only when the
 * caller passes a new list.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.util.SavedContractor

// Section card content for frequent contractors: the entry form and the list of saved ones.
// The name and tax id state is owned by the caller.
@Composable
private fun ColumnScope.ViajerosFavoritesSection(
    contractors: List<SavedContractor>,
    onSaveContractor: (String, String) -> Unit,
    contractorNameState: MutableState<String>,
    contractorTaxState: MutableState<String>,
    onDeleteContractor: (SavedContractor) -> Unit
) {
    // Delegating with `by` makes every read and write go to the caller's state objects, so the
    // text survives recomposition and the caller sees each keystroke.
    var contractorName by contractorNameState
    var contractorTax by contractorTaxState
    Text("Contratantes frecuentes", fontWeight = FontWeight.ExtraBold)
    Text(
        "Guarda razón social y NIF/CIF para no escribirlos en cada servicio.",
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Spacer(Modifier.height(12.dp))
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // For example, a 480.dp-wide slot stacks the fields vertically, while a 600.dp one puts
        // them on one row.
        val compact = maxWidth < 520.dp
        // Each field is a lambda taking its Modifier, so both layouts reuse the same field with
        // different sizing.
        val nameField: @Composable (Modifier) -> Unit = { modifier ->
            OutlinedTextField(
                value = contractorName,
                onValueChange = { contractorName = it },
                label = { Text("Razón social") },
                modifier = modifier,
                singleLine = true
            )
        }
        val taxField: @Composable (Modifier) -> Unit = { modifier ->
            OutlinedTextField(
                value = contractorTax,
                onValueChange = { contractorTax = it },
                label = { Text("NIF/CIF") },
                modifier = modifier,
                singleLine = true
            )
        }
        if (compact) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                nameField(Modifier.fillMaxWidth())
                taxField(Modifier.fillMaxWidth())
                // The button passes the field text exactly as typed, with no trimming or empty
                // check.
                Button(onClick = { onSaveContractor(contractorName, contractorTax) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Guardar")
                }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the name field take whatever width is left after the fixed
                // 150.dp tax field, the spacer and the button.
                nameField(Modifier.weight(1f))
                taxField(Modifier.width(150.dp))
                Spacer(Modifier.width(8.dp))
                Button(onClick = { onSaveContractor(contractorName, contractorTax) }) {
                    Text("Guardar")
                }
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    // With an empty list only this hint shows, because the loop below draws nothing.
    if (contractors.isEmpty()) {
        Text("Todavía no hay contratantes guardados.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // A divider comes before every row, so the first one also separates the list from the form.
    contractors.forEach { contractor ->
        HorizontalDivider()
        Row(
            Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(contractor.name, fontWeight = FontWeight.SemiBold)
                Text(contractor.taxId, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The whole SavedContractor is passed back, and removal is left to the caller.
            TextButton(onClick = { onDeleteContractor(contractor) }) { Text("Eliminar") }
        }
    }
}
