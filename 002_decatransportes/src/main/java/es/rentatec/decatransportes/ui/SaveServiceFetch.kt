/*
 * Makes one desktopOps API call per fetch() for the target company with the stored token,
 * returning its passenger-ops data.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData

class SaveServiceFetch(
    private val api: DecaApiClient,
    private val token: String,
    private val targetCompanyId: Long
) {
    fun fetch(): PassengerOpsData = api.desktopOps(token, targetCompanyId)
}
