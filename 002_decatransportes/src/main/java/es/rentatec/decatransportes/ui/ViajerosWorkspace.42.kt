/*
 * Renders, inside a Compose column, the form block where the user picks or types the hiring
 * contractor and the trip's route. Every value lives in a MutableState owned by the caller. The
 * block reads those values for display and hands them, with each edit, to helper functions that
 * decide what changes, so recomposition shows whatever those helpers write. The saved-client
 * search appears only when savedContractors is non-empty, and it lists the caller-supplied
 * clientMatches without filtering them here.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.SavedContractor

// Contractor and route section of the new-trip form: the saved-client search,
// the contractor and tax-id fields, and the origin and destination fields.
@Composable
private fun ColumnScope.ContractorAndRouteSection(
    savedContractors: List<SavedContractor>,
    clientMatches: List<SavedContractor>,
    clientSearch: MutableState<String>,
    clientSearchActive: MutableState<Boolean>,
    selectedContractor: MutableState<SavedContractor?>,
    contratante: MutableState<String>,
    cif: MutableState<String>,
    canariasEnabled: MutableState<Boolean>,
    origen: MutableState<String>,
    destino: MutableState<String>
) {
    FormSectionHeader(
        number = "02",
        title = "Contratación y trayecto",
        subtitle = "Identifica a la empresa contratante y define claramente el recorrido."
    )
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(16.dp))

    // With no saved contractors, the whole search block and its spacers are skipped, so the
    // contractor row follows the 16dp header spacer directly.
    if (savedContractors.isNotEmpty()) {
        PremiumTextField(
            value = clientSearch.value,
            onValueChange = { searchClient(clientSearch, clientSearchActive, selectedContractor, it) },
            label = "Buscar cliente guardado",
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            placeholder = "Escribe nombre, NIF/CIF o dirección",
            support = "Escribe unas letras y selecciona el cliente. Los datos se rellenan automáticamente."
        )
        // Results show only while the search flag is set and the text has a non-blank character,
        // so typing only spaces shows neither matches nor the no-match hint.
        if (clientSearchActive.value && clientSearch.value.isNotBlank()) {
            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(8.dp))
            // An empty match list for a non-blank query shows a hint to fill in the contractor
            // fields manually instead of an empty list.
            if (clientMatches.isEmpty()) {
                Text(
                    "No hay coincidencias. Puedes escribir el contratante manualmente debajo.",
                    color = TextMuted,
                    fontSize = 11.sp
                )
            } else {
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)
                ) {
                    // Each match becomes one full-width button, in clientMatches order. A click
                    // passes that client and five of the state holders to selectClient, which owns
                    // any copying into the fields below.
                    clientMatches.forEach { client ->
                        OutlinedButton(
                            onClick = { selectClient(client, selectedContractor, contratante, cif, clientSearch, clientSearchActive) },
                            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp)
                        ) {
                            // Passes the button's RowScope as `this` so the helper can lay out the
                            // content inside the button.
                            clientButtonContent(client, this)
                        }
                    }
                }
            }
            // Both branches add the same 13dp spacer, so the gap above the contractor row is the
            // same whether or not results are showing.
            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(13.dp))
        } else {
            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(13.dp))
        }
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The 2f and 1f weights give the name field two thirds of the row width left after the
        // 12dp gap, and the tax-id field one third. The label changes with canariasEnabled, but
        // the stored value does not.
        PremiumTextField(
            value = contratante.value,
            onValueChange = { setContratante(contratante, selectedContractor, it) },
            label = if (canariasEnabled.value) "Contratante o intermediario *" else "Empresa contratante *",
            modifier = androidx.compose.ui.Modifier.weight(2f),
            placeholder = "Razón social completa"
        )
        PremiumTextField(
            value = cif.value,
            onValueChange = { setCif(cif, selectedContractor, it) },
            label = "NIF / CIF contratante *",
            modifier = androidx.compose.ui.Modifier.weight(1f),
            placeholder = "B12345678"
        )
    }

    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(13.dp))

    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Origin and destination have equal weights, so each takes half of the row width left
        // after the 12dp gap.
        PremiumTextField(
            value = origen.value,
            onValueChange = { setOrigen(origen, it) },
            label = "Origen *",
            modifier = androidx.compose.ui.Modifier.weight(1f),
            placeholder = "Punto de salida"
        )
        PremiumTextField(
            value = destino.value,
            onValueChange = { setDestino(destino, it) },
            label = "Destino *",
            modifier = androidx.compose.ui.Modifier.weight(1f),
            placeholder = "Destino final"
        )
    }
}
