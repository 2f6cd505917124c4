/*
 * Holds one circuit's editable fields as plain strings plus its list of journey drafts;
 * operationScope is empty when omitted.
 */
package es.rentatec.decatransportes.ui

data class StandaloneCircuitDraft(
    val name: String,
    val periodStart: String,
    val periodEnd: String,
    val contractorName: String,
    val contractorTaxId: String,
    val serviceType: String,
    val detail: String,
    val journeys: List<StandaloneCircuitJourneyDraft>,
    val operationScope: String = "",
)
