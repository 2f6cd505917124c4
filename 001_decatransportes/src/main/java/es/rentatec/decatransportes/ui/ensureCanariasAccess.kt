/*
 * Runs the API's Canarias support check for the company's id; any exception propagates to the
 * caller.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

private suspend fun ensureCanariasAccess(api: DecaApiClient, token: String, company: CompanyAccess) {
    api.ensureCanariasSupported(token, company.companyId);
}
