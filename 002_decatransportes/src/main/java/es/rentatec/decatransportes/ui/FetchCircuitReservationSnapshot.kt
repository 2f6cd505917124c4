/*
 * Forwards the token and target company to the API client's circuit reservation call and returns
 * its result unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient

internal fun fetchCircuitReservationSnapshot(
    api: DecaApiClient,
    token: String,
    targetCompany: Long
) = api.circuitReservations(token, targetCompany)
