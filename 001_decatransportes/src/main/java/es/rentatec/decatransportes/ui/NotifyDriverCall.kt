/*
 * Wraps one driver-notification request as a callable object. Invoking it passes the stored token,
 * the company's id, the candidate service and the linked id to the API client, and returns the
 * client's Boolean.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

private class NotifyDriverCall(
    private val api: DecaApiClient,
    private val token: String,
    private val company: CompanyAccess,
    private val candidate: PassengerService,
    private val linkedId: Long
) {
    suspend operator fun invoke(): Boolean {
        return api.notifyServiceDriver(
            token,
            company.companyId,
            candidate,
            linkedId
        )
    }
}
