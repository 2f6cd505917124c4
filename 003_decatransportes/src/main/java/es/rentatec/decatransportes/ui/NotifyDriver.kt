/*
 * Thin pass-through that asks the API client to notify a service's driver, passing the company id
 * and linked id along unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun notifyDriver(api: DecaApiClient, token: String, company: CompanyAccess, candidate: PassengerService, linkedId: Long): Boolean =
    api.notifyServiceDriver(token, company.companyId, candidate, linkedId)
