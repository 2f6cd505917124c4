/*
 * Asks the API client to sync the subscription for one company by its id and returns the string
 * reply.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess

suspend fun syncSubscriptionForCompany(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
): String = api.syncSubscription(token, company.companyId)
