/*
 * Notifies one driver membership about the services confirmed for drivers and returns the client's
 * Boolean result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

/**
 * Takes the token and CompanyAccess directly rather than an identity triple, and reads the company
 * id from companyId.
 */
private fun notifyCircuitDriver(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    confirmedForDrivers: List<PassengerService>,
    driverMembershipId: Long
): Boolean =
    api.notifyCircuitDriver(
        token,
        company.companyId,
        confirmedForDrivers,
        driverMembershipId
    )
