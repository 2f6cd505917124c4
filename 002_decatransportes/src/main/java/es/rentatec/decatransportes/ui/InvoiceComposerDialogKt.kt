/*
 * Lays out the editable fields of one invoice line: description, quantity, unit price, discount
 * and tax rate. Each edit goes to an update helper together with the shared lines state and the
 * error-message state. Below the fields it shows the line's base amount, read by position from an
 * already-normalized result, and a remove button.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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

// Content of the outlined card that holds the fields of a single invoice line.
@Composable
private fun ColumnScope.InvoiceLineFields(
    line: InvoiceLine,
    lines: MutableState<List<InvoiceLine>>,
    index: Int,
    errorMessage: MutableState<String?>,
    editable: Boolean,
    normalized: Result<List<InvoiceLine>>,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The description allows several lines and always shows at least two, unlike the
        // single-line numeric fields below.
        PremiumTextField(
            value = line.description,
            onValueChange = { updateDescription(line, lines, index, errorMessage, it) },
            label = "Concepto ${index + 1} *",
            singleLine = false,
            minLines = 2,
            enabled = editable,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PremiumTextField(
                value = line.quantity,
                onValueChange = { updateQuantity(line, lines, index, errorMessage, it) },
                label = "Cantidad *",
                enabled = editable,
                modifier = Modifier.weight(1f),
            )
            PremiumTextField(
                value = line.unitPrice,
                onValueChange = { updateUnitPrice(line, lines, index, errorMessage, it) },
                label = "Precio unitario (€) *",
                enabled = editable,
                modifier = Modifier.weight(1.5f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PremiumTextField(
                value = line.discountPercent,
                onValueChange = { updateDiscount(line, lines, index, errorMessage, it) },
                label = "Descuento (%)",
                enabled = editable,
                modifier = Modifier.weight(1f),
            )
            // The tax-rate helper gets neither this line nor its index, only the whole list and
            // the error state, which matches the label calling the rate common.
            PremiumTextField(
                value = line.taxRate,
                onValueChange = { updateTaxRate(lines, errorMessage, it) },
                label = "IVA común (%) *",
                enabled = editable,
                modifier = Modifier.weight(1f),
            )
        }
        // A failed normalization or a list shorter than this index yields the dash; for example, a
        // successful result with two lines shows the dash for index 2.
        val base = normalized.getOrNull()?.getOrNull(index)?.baseAmount ?: "—"
        Text("Base: $base €")
        // The button appears only when more than one line exists, so this button can never remove
        // the last line.
        if (lines.value.size > 1) {
            TextButton(
                onClick = { lines.value = lines.value.filterIndexed { i, _ -> i != index } },
                enabled = editable,
            ) { Text("Eliminar concepto") }
        }
    }
}
