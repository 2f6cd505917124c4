/*
 * Carries a DecaDocument with its journeys and two flags, reused and replayed.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.DecaDocument

data class CircuitDocumentAcknowledgement(
    val document: DecaDocument,
    val journeys: List<CircuitDocumentJourney>,
    val reused: Boolean,
    val replayed: Boolean
)
