/*
 * Reports a named step with its count of completed items out of a total.
 */
package es.rentatec.decatransportes.tachograph

data class ReadProgress(val step: String, val completed: Int, val total: Int)
