/*
 * Starts a credit checkout by handing the journal the account, the package and only the company's
 * id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.CreditCheckoutJournal

suspend fun beginCreditCheckout(
    creditJournal: CreditCheckoutJournal,
    accountId: Long,
    company: CompanyAccess,
    packageId: String
) = creditJournal.begin(accountId, company.companyId, packageId)
