/*
 * Asks the API client to notify a service's driver and returns its Boolean result, taking the
 * company id from the company access and the document id from the service itself.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

import kotlinx.coroutines.CoroutineScope

private fun CoroutineScope.notifyDriverOfService(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    candidate: PassengerService,
): Boolean = api.notifyServiceDriver(
    token = token,
    companyId = company.companyId,
    service = candidate,
    decaDocumentId = candidate.decaDocumentId,
)
