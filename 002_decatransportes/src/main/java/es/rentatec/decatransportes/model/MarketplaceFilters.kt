/*
 * Holds listing search criteria; every field defaults to an empty string.
 */
package es.rentatec.decatransportes.model

data class MarketplaceFilters(
    val query: String = "",
    val type: String = "",
    val province: String = "",
    val fuel: String = ""
)
