package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

/**
 * Notifica al conductor designado, por su membresía, los pasajeros
 * confirmados.
 */
suspend fun notifyCircuitDriver(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    confirmedForDrivers: List<PassengerService>,
    driverMembershipId: Long
): Boolean = api.notifyCircuitDriver(token, company.companyId, confirmedForDrivers, driverMembershipId)
