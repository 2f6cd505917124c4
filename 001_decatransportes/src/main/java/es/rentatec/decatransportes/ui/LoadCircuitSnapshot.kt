/*
 * Fetches the circuit reservation snapshot for a target company by passing the token and company
 * id straight to the API client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CircuitReservationSnapshot
import es.rentatec.decatransportes.api.DecaApiClient

private fun loadCircuitSnapshot(api: DecaApiClient, token: String, targetCompany: Long): CircuitReservationSnapshot {
    return api.circuitReservations(token, targetCompany)
}
