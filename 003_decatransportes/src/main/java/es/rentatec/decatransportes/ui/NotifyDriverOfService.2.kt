/*
 * Forwards a driver notification to the API client with the identity's third element, company id,
 * service and its document id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService

internal fun notifyDriverOfService(
    api: DecaApiClient,
    identity: Triple<Long, Long, String>,
    targetCompanyId: Long,
    persisted: PassengerService
): Boolean = api.notifyServiceDriver(
    identity.third,
    targetCompanyId,
    persisted,
    persisted.decaDocumentId
)
