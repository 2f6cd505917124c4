package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.util.SavedContractor
import java.util.Locale

// Client search, contractor, origin and destination handlers of the new-trip form, and the
// content of the client suggestion button. The members below are declared elsewhere in the
// file and are used here:
//   private fun readContratante(contratante: MutableState<String>): String
//   private fun writeContratante(contratante: MutableState<String>, value: String)
//   private fun writeCif(cif: MutableState<String>, value: String)
//   private fun writeOrigen(origen: MutableState<String>, value: String)
//   private fun writeDestino(destino: MutableState<String>, value: String)
//   private fun isCanariasEnabled(canariasEnabled: MutableState<Boolean>): Boolean
//   private fun setSelectedContractor(selectedContractor: MutableState<SavedContractor>, contractor: SavedContractor?)
//   private fun setClientSearch(clientSearch: MutableState<String>, value: String)
//   private fun setClientSearchActive(clientSearchActive: MutableState<Boolean>, value: Boolean)
private fun onClientSearchChange(
    clientSearch: MutableState<String>,
    clientSearchActive: MutableState<Boolean>,
    selectedContractor: MutableState<SavedContractor>,
    text: String
) {
    setClientSearch(clientSearch, text)
    setClientSearchActive(clientSearchActive, true)
    // Typing into the search drops any picked contractor, so the pick can never disagree with the
    // text shown.
    setSelectedContractor(selectedContractor, null)
}

private fun onClientPicked(
    client: SavedContractor,
    selectedContractor: MutableState<SavedContractor>,
    contratante: MutableState<String>,
    cif: MutableState<String>,
    clientSearch: MutableState<String>,
    clientSearchActive: MutableState<Boolean>
) {
    setSelectedContractor(selectedContractor, client)
    writeContratante(contratante, client.name)
    writeCif(cif, client.taxId)
    // Shows "name · taxId", or just the name when the tax id is blank, so no separator is left
    // hanging.
    setClientSearch(
        clientSearch,
        if (client.taxId.isBlank()) client.name else client.name + " \u00b7 " + client.taxId
    )
    setClientSearchActive(clientSearchActive, false)
}

@Composable
private fun RowScope.ClientSuggestionRow(client: SavedContractor) {
    Column(Modifier.weight(1f)) {
        Text(
            client.name,
            color = brandInk,
            fontWeight = FontWeight.Bold
        )
        // Blank parts are dropped before joining. With taxId "T" and address "A" this gives "T ·
        // A". With only the address set it gives "A".
        val detail = listOf(client.taxId, client.address).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
        // When both parts are blank, the second line is left out entirely.
        if (detail.isNotBlank()) {
            Text(
                detail,
                color = textMuted,
                fontSize = 10.sp,
                maxLines = 1
            )
        }
    }
    // The label sits outside the weighted column, so it keeps its own width and the column takes
    // what is left.
    Text("Usar", color = brandBlue, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
}

private fun onOrigenChange(origen: MutableState<String>, text: String) {
    writeOrigen(origen, text)
}

private fun onDestinoChange(destino: MutableState<String>, text: String) {
    writeDestino(destino, text)
}

private fun onOrigenChangeSecond(origen: MutableState<String>, text: String) {
    writeOrigen(origen, text)
}

private fun onDestinoChangeSecond(destino: MutableState<String>, text: String) {
    writeDestino(destino, text)
}

// Tax ids are stored upper-cased; editing one clears the picked contractor.
private fun onCifChange(
    cif: MutableState<String>,
    selectedContractor: MutableState<SavedContractor>,
    text: String
) {
    // Locale.ROOT keeps upper-casing the same on every device locale. A Turkish locale, for
    // example, would otherwise map "i" to a dotted capital.
    writeCif(cif, text.uppercase(Locale.ROOT))
    setSelectedContractor(selectedContractor, null)
}

private fun onCifChangeSecond(
    cif: MutableState<String>,
    selectedContractor: MutableState<SavedContractor>,
    text: String
) {
    writeCif(cif, text.uppercase(Locale.ROOT))
    setSelectedContractor(selectedContractor, null)
}

private fun onContratanteChange(
    contratante: MutableState<String>,
    selectedContractor: MutableState<SavedContractor>,
    text: String
) {
    writeContratante(contratante, text)
    setSelectedContractor(selectedContractor, null)
}

@Composable
private fun ContractorFields(
    busy: Boolean,
    contratante: MutableState<String>,
    selectedContractor: MutableState<SavedContractor>,
    canariasEnabled: MutableState<Boolean>,
    modifier: Modifier
) {
    // remember has no keys, so this lambda keeps the first contratante and selectedContractor
    // holders it sees. It stays correct only while callers keep passing the same holders.
    val onValueChange: (String) -> Unit = remember {
        { text: String -> onContratanteChange(contratante, selectedContractor, text) }
    }
    PremiumTextField(
        readContratante(contratante),
        onValueChange,
        if (isCanariasEnabled(canariasEnabled)) "Contratante o intermediario *" else "Empresa contratante *",
        modifier,
        "Nombre o raz\u00f3n social",
        enabled = !busy
    )
}
