/*
 * Result of FaceGuardContracts.reservation: the reserved flag plus either a capability or a state.
 */
package es.rentatec.decatransportes.api

data class FaceGuardReservation(
    val reserved: Boolean, val capability: String?, val state: String?)
