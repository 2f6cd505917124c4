/*
 * Renders the contracting-and-route card of a form whose values all live in caller-owned
 * MutableState objects, so every edit here writes straight back to the caller and nothing is kept
 * locally. Typing in the search box opens the match list. Picking a match fills the contratante
 * field, fills the CIF only when it is blank, and closes the list. Editing contratante by hand
 * clears the selected saved client unless the text is one of three reserved labels, and always
 * sets canariasEnabled. The matches are supplied already filtered; this code only displays them.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.SavedContractor

// Contracting and route section of the new-trip form: saved-client search, buttons for the
// matching clients, and the contratante/CIF and origin/destination fields.
@Composable
private fun ViajerosNewForm(
    busy: Boolean,
    savedContractors: List<SavedContractor>,
    clientMatches: List<SavedContractor>,
    contratante: MutableState<String>,
    origen: MutableState<String>,
    destino: MutableState<String>,
    cif: MutableState<String>,
    selectedContractor: MutableState<SavedContractor?>,
    clientSearchActive: MutableState<Boolean>,
    clientSearch: MutableState<String>,
    canariasEnabled: MutableState<Boolean>,
) {
    SectionCard {
                    FormSectionHeader("02", "Contratación y trayecto", "Identifica a la empresa contratante y define claramente el recorrido.")
                    Spacer(Modifier.height(16.dp))

                    // The search block appears only when at least one saved contractor exists;
                    // with an empty list the card goes straight from the header to the contratante
                    // fields.
                    if (savedContractors.isNotEmpty()) {
                        PremiumTextField(
                            value = clientSearch.value,
                            onValueChange = {
                                clientSearch.value = it
                                clientSearchActive.value = true
                            },
                            label = "Buscar cliente guardado",
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = "Escribe nombre, NIF/CIF o dirección",
                            supportingText = "Escribe unas letras y selecciona el cliente. Los datos se rellenan automáticamente.",
                        )
                        // Results show only while searching is active and the query has non-space
                        // text. Selecting a client sets active to false, so the list hides even
                        // though the query still holds that client's name, until the next
                        // keystroke sets it true again.
                        if (clientSearchActive.value && clientSearch.value.isNotBlank()) {
                            Spacer(Modifier.height(8.dp))
                            // clientMatches arrives already filtered, so an empty list with a
                            // non-blank query means nothing matched and manual entry is suggested
                            // instead.
                            if (clientMatches.isEmpty()) {
                                Text("No hay coincidencias. Puedes escribir el contratante manualmente debajo.", color = textMuted, fontSize = 11.sp)
                            } else {
                                Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                                    // On click, a CIF the user already typed is kept and only the
                                    // name is loaded; an empty CIF field takes the client's CIF.
                                    // The query is replaced by the client's name so the box shows
                                    // what was chosen.
                                    clientMatches.forEach { client ->
                                        OutlinedButton(
                                            onClick = {
                                                selectedContractor.value = client
                                                contratante.value = client.name
                                                if (cif.value.isBlank()) cif.value = client.cif
                                                clientSearch.value = client.name
                                                clientSearchActive.value = false
                                            },
                                            modifier = Modifier.fillMaxWidth(),
                                            shape = RoundedCornerShape(12.dp),
                                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                                        ) {
                                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                                // Weight 1f lets the name column take the spare
                                                // width while the Cargar label keeps its size; long
                                                // names and display lines are cut to one line.
                                                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                                                    Text(client.name, fontWeight = FontWeight.Bold, maxLines = 1)
                                                    Text(client.displayLine(), color = textMuted, fontSize = 10.sp, maxLines = 1)
                                                }
                                                Text("Cargar", color = deepBlue, fontWeight = FontWeight.Bold, fontSize = 10.sp)
                                            }
                                        }
                                    }
                                }
                            }
                            // Both branches end with the same 13 dp gap, so the contratante fields
                            // sit at the same distance whether or not results are showing.
                            Spacer(Modifier.height(13.dp))
                        } else Spacer(Modifier.height(13.dp))
                    }

                    // The contratante handler trims and uppercases only for the comparison. For
                    // example, " canarias " keeps the selected contractor, while "Canarias SL"
                    // clears it. canariasEnabled is set true on every edit either way.
                    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxWidth()) {
                        // Below 620 dp the two fields stack; otherwise they share a row at equal
                        // weight. Both branches repeat the same handlers, so any change must be
                        // made in both. The CIF is uppercased on each keystroke, so its stored
                        // value never holds lowercase letters.
                        if (maxWidth < 620.dp) Column(verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically)) { PremiumTextField(contratante.value, { value -> contratante.value = value; val normalized = value.trim().uppercase(); if (normalized != "CANARIAS" && normalized != "CCAA SUP." && normalized != "CCAA INF.") selectedContractor.value = null; canariasEnabled.value = true }, "Contratante", Modifier.fillMaxWidth()) ; PremiumTextField(cif.value, { cif.value = it.uppercase() }, "CIF / NIF", Modifier.fillMaxWidth()) } else
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { PremiumTextField(contratante.value, { value -> contratante.value = value; val normalized = value.trim().uppercase(); if (normalized != "CANARIAS" && normalized != "CCAA SUP." && normalized != "CCAA INF.") selectedContractor.value = null; canariasEnabled.value = true }, "Contratante", Modifier.weight(1f)) ; PremiumTextField(cif.value, { cif.value = it.uppercase() }, "CIF / NIF", Modifier.weight(1f)) }
                    }
                    Spacer(Modifier.height(13.dp))
                    // Origin and destination are stored exactly as typed, with no trimming or
                    // checks, and follow the same 620 dp breakpoint as the fields above.
                    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxWidth()) {
                        if (maxWidth < 620.dp) Column(verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically)) { PremiumTextField(origen.value, { origen.value = it }, "Origen", Modifier.fillMaxWidth()) ; PremiumTextField(destino.value, { destino.value = it }, "Destino", Modifier.fillMaxWidth()) } else
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { PremiumTextField(origen.value, { origen.value = it }, "Origen", Modifier.weight(1f)) ; PremiumTextField(destino.value, { destino.value = it }, "Destino", Modifier.weight(1f)) }
                    }
    }
}
