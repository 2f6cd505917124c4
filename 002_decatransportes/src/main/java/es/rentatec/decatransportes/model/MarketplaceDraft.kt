/*
 * Holds the editable fields of one marketplace listing as a single immutable value.
 */
package es.rentatec.decatransportes.model

/**
 * Price, year and kilometres are kept as raw strings, so nothing here checks or parses them; a new
 * draft starts as a bus on diesel, with calls and WhatsApp allowed but email not.
 */
data class MarketplaceDraft(
    val type: String = "bus",
    val title: String = "",
    val price: String = "",
    val brand: String = "",
    val model: String = "",
    val year: String = "",
    val kilometres: String = "",
    val fuel: String = "Diésel",
    val transmission: String = "",
    val province: String = "",
    val town: String = "",
    val description: String = "",
    val sellerName: String = "",
    val phone: String = "",
    val whatsapp: String = "",
    val email: String = "",
    val allowCalls: Boolean = true,
    val allowWhatsapp: Boolean = true,
    val allowEmail: Boolean = false
)
