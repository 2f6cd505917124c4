/*
 * Fetches the vehicle plates of the selected company, passing its companyId with the session
 * token.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

private suspend fun fetchVehiclePlates(
    api: DecaApiClient,
    sessionToken: String,
    selectedCompanyAccess: CompanyAccess
) = api.decaVehiclePlates(sessionToken, selectedCompanyAccess.companyId)
