/*
 * Callable that, when invoked, stores its captured collaborator in shared Compose state, marking
 * it for archiving.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyCollaborator

internal class ArchiveCollaboratorAction(
    private val record: CompanyCollaborator,
    private val archivingState: androidx.compose.runtime.MutableState<CompanyCollaborator?>,
) : () -> Unit {
    override fun invoke() {
        archivingState.value = record
    }
}
