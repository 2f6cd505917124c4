/*
 * Groups a file with five read-only string fields; as a data class, equality and copy cover all
 * six properties.
 */
package es.rentatec.decatransportes.util

import java.io.File

data class ManualInvoicePresentation(
    val file: File,
    val sha256: String,
    val presentedOn: String,
    val reference: String,
    val registeredAt: String,
    val signedSha256: String
)
