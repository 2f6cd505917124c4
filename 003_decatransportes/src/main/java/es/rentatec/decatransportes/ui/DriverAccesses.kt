/*
 * Passes the token and the company's id to api.drivers, returning its result unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun driverAccesses(api: DecaApiClient, token: String, company: CompanyAccess) =
    api.drivers(token, company.companyId)
