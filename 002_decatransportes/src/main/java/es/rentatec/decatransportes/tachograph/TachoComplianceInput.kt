/*
 * Bundles a hash string with a TachoOverview value.
 */
package es.rentatec.decatransportes.tachograph

data class TachoComplianceInput(
    val hash: String,
    val overview: TachoOverview
)
