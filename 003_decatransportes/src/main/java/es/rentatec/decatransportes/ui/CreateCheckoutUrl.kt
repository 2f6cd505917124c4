/*
 * Passes the token, the company's id and the plan to the client and returns its string unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun createCheckoutUrl(api: DecaApiClient, token: String, company: CompanyAccess, plan: String): String =
  api.createCheckoutUrl(token, company.companyId, plan)
