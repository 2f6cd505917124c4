/*
 * A card form collects a contracting company name and a tax id and passes the trimmed pair to
 * onSaveContractor. Both layouts read and write the same two saveable state values, so typed text
 * carries over when the width crosses the breakpoint. In either layout, the save button is enabled
 * only when both fields hold non-blank text, and it clears them after the callback returns.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ViajerosFavorites(
    onSaveContractor: (String, String) -> Unit,
) {
    // rememberSaveable keeps the typed text across recomposition and configuration changes such as
    // rotation, and both fields start empty.
    var contractorName by rememberSaveable { mutableStateOf("") }
    var contractorTax by rememberSaveable { mutableStateOf("") }
    PremiumCard(
        Modifier.fillMaxWidth(),
    ) {
        // maxWidth here is the width offered to the card's content, which picks the layout below.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Wide screens show the fields and the button in one row, narrow ones stack them.
            if (maxWidth >= 720.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // In a Row, weighted children split the width left after the button and
                    // spacing, so the name field gets two thirds and the tax field one third.
                    PremiumTextField(contractorName, { contractorName = it }, "Empresa contratante *", Modifier.weight(2f), "Razón social")
                    PremiumTextField(contractorTax, { contractorTax = it }, "NIF / CIF *", Modifier.weight(1f), "B12345678")
                    // The blank check ignores whitespace, so a field holding only spaces keeps the
                    // button disabled, and trimming is applied only to the values passed out.
                    Button(
                        onClick = {
                            onSaveContractor(contractorName.trim(), contractorTax.trim())
                            contractorName = ""
                            contractorTax = ""
                        },
                        enabled = contractorName.isNotBlank() && contractorTax.isNotBlank(),
                    ) {
                        // The text label already names the action, so the icon has no content
                        // description.
                        Icon(Icons.Rounded.PersonAdd, contentDescription = null)
                        Spacer(Modifier.size(6.dp))
                        Text("Guardar viajero")
                    }
                }
            } else {
                // Below 720dp, for example at 400dp, the fields and button stack at full width.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    PremiumTextField(contractorName, { contractorName = it }, "Empresa contratante *", Modifier.fillMaxWidth(), "Razón social")
                    PremiumTextField(contractorTax, { contractorTax = it }, "NIF / CIF *", Modifier.fillMaxWidth(), "B12345678")
                    // This must match the enabled condition of the wide layout's button.
                    val canSave = contractorName.isNotBlank() && contractorTax.isNotBlank()
                    Button(
                        onClick = {
                            onSaveContractor(contractorName.trim(), contractorTax.trim())
                            contractorName = ""
                            contractorTax = ""
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canSave,
                    ) {
                        Icon(Icons.Rounded.PersonAdd, contentDescription = null)
                        Spacer(Modifier.size(6.dp))
                        Text("Guardar viajero")
                    }
                }
            }
        }
    }
}
