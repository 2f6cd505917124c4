/*
 * Reads any pending credit checkout from the journal for one user and one company, keyed by the
 * user id and the company's id; the result is null whenever the journal's load yields null.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.CreditCheckoutJournal
import es.rentatec.decatransportes.util.PendingCreditCheckout

suspend fun loadPendingCreditCheckout(
    creditJournal: CreditCheckoutJournal,
    userId: Long,
    company: CompanyAccess,
): PendingCreditCheckout? = creditJournal.load(userId, company.companyId)
