/*
 * Groups eight independent string lists, one per shipment field, each defaulting to empty so that
 * TruckSuggestions() carries no entries for any field.
 */
package es.rentatec.decatransportes.model

data class TruckSuggestions(
    val contractualShipperName: List<String> = emptyList(),
    val contractualShipperTaxId: List<String> = emptyList(),
    val contractualShipperAddress: List<String> = emptyList(),
    val origin: List<String> = emptyList(),
    val destination: List<String> = emptyList(),
    val goodsNature: List<String> = emptyList(),
    val goodsQuantity: List<String> = emptyList(),
    val specialCirculationAuth: List<String> = emptyList()
)
