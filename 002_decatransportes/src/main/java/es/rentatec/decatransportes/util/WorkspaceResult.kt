/*
 * Bundles a WorkspaceEntity with its id, title and detail text.
 */
package es.rentatec.decatransportes.util

/**
 * Equality and hashing compare all four fields.
 */
data class WorkspaceResult(
    val entity: WorkspaceEntity,
    val id: Long,
    val title: String,
    val detail: String
)
