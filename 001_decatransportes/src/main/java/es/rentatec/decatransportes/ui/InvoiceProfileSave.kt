/*
 * Wraps a single API call that saves a passenger billing profile for the given company with the
 * session token and returns the billing data the client produces.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerBillingData
import es.rentatec.decatransportes.model.PassengerBillingProfile
import kotlinx.coroutines.CoroutineScope

internal class InvoiceProfileSave(
    private val api: DecaApiClient,
    private val token: String,
    private val company: CompanyAccess,
    private val profile: PassengerBillingProfile
) {
    /**
     * Exceptions from saveInvoiceProfile are not caught here and reach the caller.
     */
    suspend operator fun invoke(scope: CoroutineScope): PassengerBillingData {
        return api.saveInvoiceProfile(token, company.companyId, profile)
    }
}
