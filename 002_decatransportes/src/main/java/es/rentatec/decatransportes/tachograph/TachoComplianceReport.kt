/*
 * Bundles per-driver compliance results with excluded entries, warnings and the options used; card
 * continuity warnings default to empty.
 */
package es.rentatec.decatransportes.tachograph

data class TachoComplianceReport(
    val drivers: List<TachoDriverComplianceReport>,
    val excluded: List<TachoComplianceExcluded>,
    val warnings: List<String>,
    val options: TachoComplianceOptions,
    val cardContinuityWarnings: List<String> = emptyList(),
)
