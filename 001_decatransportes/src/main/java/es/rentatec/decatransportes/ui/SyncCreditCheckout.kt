/*
 * Syncs a pending credit checkout with the API, sending the company's id and the pending entry's
 * request id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.PendingCreditCheckout

suspend fun syncCreditCheckout(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    pending: PendingCreditCheckout
) = api.syncCreditCheckout(token, company.companyId, pending.requestId)
