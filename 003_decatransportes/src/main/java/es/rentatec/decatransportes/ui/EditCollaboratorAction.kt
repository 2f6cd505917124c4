/*
 * Callable that, when invoked, puts its captured collaborator into the shared editor state,
 * selecting it for editing.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyCollaborator

internal class EditCollaboratorAction(
    private val record: CompanyCollaborator,
    private val editorState: androidx.compose.runtime.MutableState<CompanyCollaborator?>,
) : () -> Unit {
    override fun invoke() {
        editorState.value = record
    }
}
