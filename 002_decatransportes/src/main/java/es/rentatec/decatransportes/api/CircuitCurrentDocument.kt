/*
 * Bundles a DecaDocument with a snapshot hash and period start and end strings.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.DecaDocument

data class CircuitCurrentDocument(
    val document: DecaDocument,
    val snapshotHash: String,
    val periodStart: String,
    val periodEnd: String
)
