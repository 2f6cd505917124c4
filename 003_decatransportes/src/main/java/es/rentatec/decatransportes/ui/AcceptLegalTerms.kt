/*
 * Accepts legal terms for the company's id using the token and returns the API's string reply
 * unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

fun acceptLegalTerms(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
): String {

    return api.acceptLegal(token, company.companyId)

}
