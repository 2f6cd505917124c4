/*
 * Zero-argument callback that passes onOpen the WorkspaceResult built for its service.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.OperationsHubEngine
import es.rentatec.decatransportes.util.WorkspaceResult

private class HubAgendaServiceOpener(
    private val onOpen: (WorkspaceResult) -> Unit,
    private val service: PassengerService
) : () -> Unit {
    /**
     * serviceResult is called on every invocation, not at construction.
     */
    override fun invoke() = onOpen(OperationsHubEngine.serviceResult(service))
}
