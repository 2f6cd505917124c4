/*
 * Holds one workshop part's stock data; every property has a default, with unit cost as the string
 * "0.00" and active true.
 */
package es.rentatec.decatransportes.model

data class WorkshopPart(
    val id: Long = 0,
    val revision: Long = 0,
    val sku: String = "",
    val name: String = "",
    val location: String = "",
    val stockQuantity: Int = 0,
    val minimumStock: Int = 0,
    val unitCost: String = "0.00",
    val active: Boolean = true,
)
