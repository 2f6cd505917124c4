/*
 * Forwards a driver notification for one service to the API client and returns its Boolean result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

import kotlinx.coroutines.CoroutineScope

/**
 * The candidate's decaDocumentId is sent alongside the candidate itself.
 */
private suspend fun CoroutineScope.notifyServiceDriver(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    candidate: PassengerService
): Boolean = api.notifyServiceDriver(
    token,
    company.companyId,
    candidate,
    candidate.decaDocumentId
)
