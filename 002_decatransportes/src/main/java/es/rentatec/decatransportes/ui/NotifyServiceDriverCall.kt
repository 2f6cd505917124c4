/*
 * Binds a token, a company and one passenger service so that invoking the object sends a single
 * driver notification through the API client, using the service's own document id, and returns the
 * client's Boolean result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

internal class NotifyServiceDriverCall(
    private val api: DecaApiClient,
    private val token: String,
    private val company: CompanyAccess,
    private val candidate: PassengerService
) {
    suspend operator fun invoke(): Boolean =
        api.notifyServiceDriver(
            token = token,
            companyId = company.companyId,
            service = candidate,
            documentId = candidate.decaDocumentId
        )
}
