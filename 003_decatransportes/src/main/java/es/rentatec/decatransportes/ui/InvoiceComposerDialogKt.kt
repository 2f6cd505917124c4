/*
 * Renders the editor for one invoice line inside a Compose form. Every field passes its edit,
 * together with the shared lines state and error-message state, to an update helper. The base
 * amount is not computed here but read from the `normalized` result built by the caller. The same
 * `editable` flag enables or disables all four inputs and the remove button.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.InvoiceLine

// Draws the editable fields of a single invoice line: description, quantity, unit price,
// discount, tax rate, the resulting base amount and a button that removes the line.
@Composable
private fun LineEditor(
    line: InvoiceLine,
    lines: MutableState<List<InvoiceLine>>,
    index: Int,
    errorMessage: MutableState<String?>,
    editable: Boolean,
    normalized: Result<List<InvoiceLine>>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The label adds one to the zero-based index, so the first line reads "Concepto 1 *".
        PremiumTextField(
            label = "Concepto ${index + 1} *", value = line.description,
            onValueChange = { updateDescription(line, lines, index, errorMessage, it) },
            modifier = Modifier.fillMaxWidth(), singleLine = false, maxLines = 2,
            enabled = editable
        )
        // Quantity and price share this row by weight, 1 to 1.5, so quantity takes 40% of the
        // width and price takes 60%.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PremiumTextField(
                label = "Cantidad *", value = line.quantity,
                onValueChange = { updateQuantity(line, lines, index, errorMessage, it) },
                modifier = Modifier.weight(1f),
                enabled = editable
            )
            PremiumTextField(
                label = "Precio unitario (€) *", value = line.unitPrice,
                onValueChange = { updateUnitPrice(line, lines, index, errorMessage, it) },
                modifier = Modifier.weight(1.5f),
                enabled = editable
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PremiumTextField(
                label = "Descuento (%)", value = line.discountPercent,
                onValueChange = { updateDiscountPercent(line, lines, index, errorMessage, it) },
                modifier = Modifier.weight(1f),
                enabled = editable
            )
            // The tax rate is shared by all lines, so the update does not depend on this line.
            PremiumTextField(
                label = "IVA común (%) *", value = line.taxRate,
                onValueChange = { updateTaxRate(lines, errorMessage, it) },
                modifier = Modifier.weight(1f),
                enabled = editable
            )
        }
        // This falls back to a dash in two cases: normalization failed, or its list has no entry
        // at this index. For example, a two-line result viewed at index 2 shows "Base: — €".
        val baseAmount = normalized.getOrNull()?.getOrNull(index)?.baseAmount ?: "—"
        Text("Base: $baseAmount €")
        // Removal is offered only while more than one line exists, so this button can never empty
        // the list.
        if (lines.value.size > 1) {
            // Clicking assigns a new list without the entry at `index`, which recomposes the form.
            // For example, [A, B, C] at index 1 becomes [A, C].
            TextButton(
                onClick = { lines.value = lines.value.filterIndexed { i, _ -> i != index } },
                enabled = editable
            ) { Text("Quitar concepto") }
        }
    }
}
