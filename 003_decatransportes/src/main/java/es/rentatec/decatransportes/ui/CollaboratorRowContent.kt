/*
 * Renders one collaborator as a row: the name, an optional contact-name line, and a line of
 * contact details, followed by "Editar" and "Archivar" buttons. The buttons do not edit or archive
 * anything themselves. Each writes this collaborator into a caller-owned state (editorState or
 * archivingState), and whatever reads that state takes it from there. Both buttons stay disabled
 * while the directory is loading or holds an error.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.CompanyCollaborator

@Composable
internal fun CollaboratorRowContent(
    editorState: MutableState<CompanyCollaborator?>,
    collaborator: CompanyCollaborator,
    directory: CollaboratorDirectoryState,
    archivingState: MutableState<CompanyCollaborator?>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1.0F),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = collaborator.name,
                color = brandNavy,
                fontWeight = FontWeight.SemiBold
            )
            // A blank contact name, whether empty or only whitespace, emits no Text at all, so no
            // empty gap line appears.
            if (collaborator.contactName.isNotBlank()) {
                Text(
                    text = collaborator.contactName,
                    color = textMuted,
                    fontSize = 12.sp
                )
            }
            // Non-blank contact details joined on a single line
            val contact = listOf(collaborator.email, collaborator.phone, collaborator.taxId)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            // If email, phone and tax ID are all blank, the joined string is empty and no Text is
            // emitted. With email and tax ID set and phone blank, the line reads "email · taxId".
            contact.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    color = textMuted,
                    fontSize = 12.sp
                )
            }
        }
        // Keying remember on the state and the collaborator keeps the same click lambda across
        // recompositions until either of them changes.
        TextButton(
            onClick = remember(editorState, collaborator) {
                {
                    editorState.value = collaborator
                }
            },
            enabled = !directory.loading && directory.error == null
        ) {
            Text("Editar")
        }
        // Uses the same enable rule as the edit button, so both actions are blocked together.
        TextButton(
            onClick = remember(archivingState, collaborator) {
                {
                    archivingState.value = collaborator
                }
            },
            enabled = !directory.loading && directory.error == null
        ) {
            Text("Archivar")
        }
    }
}
