/*
 * Holds one purchasable credit package with its price in cents.
 */
package es.rentatec.decatransportes.api

data class CreditPackage(
    val id: String,
    val credits: Int,
    val priceCents: Int
)
