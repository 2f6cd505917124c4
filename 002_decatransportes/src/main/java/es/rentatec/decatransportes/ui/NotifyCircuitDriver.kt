/*
 * Notifies a driver about a circuit by forwarding the token, the company's companyId, the
 * persisted services and the driver membership id to the API client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

suspend fun notifyCircuitDriver(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    persistedCircuit: List<PassengerService>,
    driverMembershipId: Long,
) = api.notifyCircuitDriver(token, company.companyId, persistedCircuit, driverMembershipId)
