/*
 * Bundles a workspace result with its reasons, an urgency flag and an optional day.
 */
package es.rentatec.decatransportes.util

import java.time.LocalDate

data class OperationsPriority(
    val result: WorkspaceResult,
    val reasons: List<String>,
    val urgent: Boolean,
    val day: LocalDate?,
)
