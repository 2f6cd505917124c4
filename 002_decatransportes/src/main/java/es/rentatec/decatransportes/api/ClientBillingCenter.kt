/*
 * Pairs a billing center code, empty by default, with its address.
 */
package es.rentatec.decatransportes.api

data class ClientBillingCenter(
    val code: String = "",
    val address: ClientBillingAddress = ClientBillingAddress(),
)
