/*
 * Holds a status message, flagged when it reports an error.
 */
package es.rentatec.decatransportes.util

data class StripeDownloadStatus(
    val text: String,
    val isError: Boolean = false
)
