package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CreditSyncResult
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.PendingCreditCheckout

/**
 * Only the company id and the pending requestId are sent; other pending fields stay local.
 */
internal suspend fun syncCreditCheckout(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    pending: PendingCreditCheckout
): CreditSyncResult = api.syncCreditCheckout(token, company.companyId, pending.requestId)
