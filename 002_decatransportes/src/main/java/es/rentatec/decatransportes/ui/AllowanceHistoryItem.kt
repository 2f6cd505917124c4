/*
 * Records one status change, from previousStatus to status, with its reason and createdAt as text.
 */
package es.rentatec.decatransportes.ui

internal data class AllowanceHistoryItem(
    val previousStatus: String,
    val status: String,
    val reason: String,
    val createdAt: String,
)
