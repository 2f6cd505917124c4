/*
 * Asks the API for a checkout URL, sending the company's id plus the package id and request id
 * from the pending entry.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.PendingCreditCheckout

suspend fun createCreditCheckoutUrl(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    pending: PendingCreditCheckout
) = api.createCreditCheckoutUrl(token, company.companyId, pending.packageId, pending.requestId)
