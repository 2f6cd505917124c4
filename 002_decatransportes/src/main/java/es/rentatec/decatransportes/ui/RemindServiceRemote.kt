/*
 * Loads the remote services for one company from the API with the stored token and returns the
 * list that call gives.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.RemoteService

class RemindServiceRemote(
    private val api: DecaApiClient,
    private val targetToken: String,
    private val targetCompanyId: Long
) {
    fun load(): List<RemoteService> = api.services(targetToken, targetCompanyId)
}
