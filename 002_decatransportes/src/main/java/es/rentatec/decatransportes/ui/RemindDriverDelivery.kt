/*
 * Asks the API to notify the driver of the selected passenger service, passing that service and
 * its decaDocumentId; deliver() returns the API's Boolean result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerService

class RemindDriverDelivery(
    private val api: DecaApiClient,
    private val targetToken: String,
    private val targetCompanyId: Long,
    private val selected: PassengerService
) {
    fun deliver(): Boolean = api.notifyServiceDriver(targetToken, targetCompanyId, selected, selected.decaDocumentId)
}
