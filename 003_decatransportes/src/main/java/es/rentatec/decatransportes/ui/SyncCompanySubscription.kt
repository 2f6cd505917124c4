/*
 * Asks the API to sync one company's subscription by its id and returns the server's string reply.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

internal suspend fun syncCompanySubscription(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess
): String =
    api.syncSubscription(token, company.companyId)
