/*
 * Binds one result to the open callback, so invoking it later opens exactly that result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.WorkspaceResult

/**
 * 触发工作空间结果打开动作。
 */
internal class WorkspaceResultOpenAction(
    private val onOpen: (WorkspaceResult) -> Unit,
    private val result: WorkspaceResult
) : () -> Unit {
    override fun invoke() = onOpen(result)
}
