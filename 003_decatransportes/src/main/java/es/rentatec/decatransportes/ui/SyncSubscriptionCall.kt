/*
 * Sends the token and the company's id to the client's syncSubscription call and returns its
 * string response unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun syncSubscriptionCall(api: DecaApiClient, token: String, company: CompanyAccess): String =
  api.syncSubscription(token, company.companyId)
