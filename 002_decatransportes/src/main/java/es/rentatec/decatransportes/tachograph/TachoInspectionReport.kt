/*
 * Ties an inspected directory to its archive files and a count of originals.
 */
package es.rentatec.decatransportes.tachograph

import java.io.File

data class TachoInspectionReport(
    val directory: File,
    val archives: List<File>,
    val originals: Int,
)
