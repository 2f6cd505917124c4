/*
 * Wraps an operations priority as a no-argument callback that passes the priority's result to
 * onOpen when invoked.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.OperationsPriority
import es.rentatec.decatransportes.util.WorkspaceResult

internal class HubPriorityAction(
    private val onOpen: (WorkspaceResult) -> Unit,
    private val priority: OperationsPriority,
) : () -> Unit {
    override fun invoke() {
        onOpen(priority.result)
    }
}
