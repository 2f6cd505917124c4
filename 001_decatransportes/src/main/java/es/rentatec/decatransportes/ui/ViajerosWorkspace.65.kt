package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Contractor form: on wide screens the fields and the button share one row,
// otherwise they are stacked in a column.
@Composable
private fun BoxWithConstraintsScope.ViajerosFavoritesContractorForm(
    onSaveContractor: (String, String) -> Unit,
    contractorName: MutableState<String>,
    contractorTax: MutableState<String>,
) {
    // Below 720dp of available width the form stacks.
    if (maxWidth >= 720.dp) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weights split what the button and 12dp gaps leave 2:1. For example, 600dp left gives
            // the name 400dp and the tax field 200dp.
            PremiumTextField(contractorName.value, { contractorName.value = it }, "Empresa contratante *", Modifier.weight(2f), "Razón social")
            PremiumTextField(contractorTax.value, { contractorTax.value = it }, "NIF / CIF *", Modifier.weight(1f), "B12345678")
            // Values are trimmed before the callback and the fields are cleared only afterwards,
            // so the callback sees the entered text. Since the button is enabled only when both
            // fields are non-blank, the callback always gets two non-empty strings.
            Button(
                onClick = {
                    onSaveContractor(contractorName.value.trim(), contractorTax.value.trim())
                    contractorName.value = ""
                    contractorTax.value = ""
                },
                enabled = contractorName.value.isNotBlank() && contractorTax.value.isNotBlank(),
            ) {
                Text("Guardar")
            }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            PremiumTextField(contractorName.value, { contractorName.value = it }, "Empresa contratante *", Modifier.fillMaxWidth(), "Razón social")
            PremiumTextField(contractorTax.value, { contractorTax.value = it }, "NIF / CIF *", Modifier.fillMaxWidth(), "B12345678")
            // Same save and enable rules as the wide layout; change both together.
            Button(
                onClick = {
                    onSaveContractor(contractorName.value.trim(), contractorTax.value.trim())
                    contractorName.value = ""
                    contractorTax.value = ""
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = contractorName.value.isNotBlank() && contractorTax.value.isNotBlank(),
            ) {
                Text("Guardar")
            }
        }
    }
}
