/*
 * Fetches passenger operations data by handing the token and the company's companyId to the
 * client's desktopOps call.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData

suspend fun desktopOpsFetch(api: DecaApiClient, token: String, company: CompanyAccess): PassengerOpsData =
    api.desktopOps(token, company.companyId)
