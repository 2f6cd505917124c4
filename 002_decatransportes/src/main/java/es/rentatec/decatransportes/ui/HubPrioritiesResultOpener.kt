/*
 * Zero-argument callback that hands onOpen the result property of its priority.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.OperationsPriority
import es.rentatec.decatransportes.util.WorkspaceResult

private class HubPrioritiesResultOpener(
    private val onOpen: (WorkspaceResult) -> Unit,
    private val priority: OperationsPriority
) : () -> Unit {
    /**
     * priority.result is read at call time, not at construction.
     */
    override fun invoke() = onOpen(priority.result)
}
