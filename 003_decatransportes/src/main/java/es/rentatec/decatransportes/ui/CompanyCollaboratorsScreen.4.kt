package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.model.PassengerService
import java.text.Normalizer

// Dropdown of actions for a collaborator's assigned service; the open state resets when the service changes.
@Composable
fun CollaboratorServiceMenu(service: PassengerService, onGenerate: () -> Unit) {
    val open = remember(service.id) { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { open.value = true },
            modifier = Modifier.size(34.dp).semantics(mergeDescendants = false) {
                // The icon has no description, so this label, prefixed with the service code, is
                // what screen readers announce for the button.
                contentDescription = "${service.reference}. Desplegar opciones"
                role = Role.DropdownList
            },
        ) { Icon(Icons.Filled.ExpandMore, null, Modifier.size(22.dp)) }
        DropdownMenu(open.value, onDismissRequest = { open.value = false }) {
            DropdownMenuItem({ Text("Cambiar servicio asignado") }, {
                // The menu closes before the callback runs, so it is dismissed whatever onGenerate
                // does.
                open.value = false
                onGenerate()
            }, leadingIcon = { Icon(Icons.Filled.QrCode2, null) })
        }
    }
}

// Search key: strips diacritics and lowercases, so accented and plain text compare equal.
private fun collaboratorMatches_key(v: String): String {
    // NFD splits each accented letter into a base letter plus combining marks, which \p{M}+ then
    // drops; "Camión" becomes "camion".
    val normalized = Normalizer.normalize(v, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase()
    return normalized
}
