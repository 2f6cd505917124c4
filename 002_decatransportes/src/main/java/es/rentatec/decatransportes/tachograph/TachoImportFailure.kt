/*
 * Pairs a file name with the text explaining why it could not be handled.
 */
package es.rentatec.decatransportes.tachograph

data class TachoImportFailure(
    val fileName: String,
    val reason: String,
)
