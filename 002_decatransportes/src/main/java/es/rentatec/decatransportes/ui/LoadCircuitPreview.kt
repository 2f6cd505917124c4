/*
 * Fetches a circuit document preview for a candidate service's trip group within the given
 * company.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CircuitDocumentPreview
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

/**
 * Keys on candidate.tripGroupId, not the service's own id.
 */
private suspend fun loadCircuitPreview(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    candidate: PassengerService
): CircuitDocumentPreview = api.circuitDocumentPreview(token, company.companyId, candidate.tripGroupId)
