/*
 * Asks the API client whether a standalone circuit is available for this token and the company's
 * companyId.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

internal fun checkStandaloneCircuitAvailable(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
): Boolean = api.standaloneCircuitAvailable(
    token,
    company.companyId,
)
