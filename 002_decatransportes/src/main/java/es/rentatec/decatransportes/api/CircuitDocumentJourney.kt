/*
 * Holds a journey's id, date, revision, document id and needsUpdate flag.
 */
package es.rentatec.decatransportes.api

data class CircuitDocumentJourney(
    val id: Long, val date: String, val revision: String, val documentId: Long,
    val needsUpdate: Boolean
)
