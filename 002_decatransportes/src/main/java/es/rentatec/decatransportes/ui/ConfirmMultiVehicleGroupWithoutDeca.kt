/*
 * Confirms a multi-vehicle group service without Deca by forwarding identity.third, identity.first
 * and the service to the client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService

suspend fun confirmMultiVehicleGroupWithoutDeca(api: DecaApiClient, identity: Triple<Long, Long, String>, service: PassengerService) {
    api.confirmMultiWithoutDeca(identity.third, identity.first, service)
}
