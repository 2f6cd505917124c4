/*
 * Holds one file found for import, with its size and last modification time.
 */
package es.rentatec.decatransportes.tachograph

import java.io.File

data class TachoImportCandidate(
    val file: File,
    val size: Long,
    val modifiedAt: Long,
)
