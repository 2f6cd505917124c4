/*
 * Fetches the circuit document preview for one passenger service through the API client.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CircuitDocumentPreview
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

/**
 * The lookup is keyed by the company's id and the service's tripGroupId, not by the service's own
 * id.
 */
private suspend fun circuitPreview(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    service: PassengerService
): CircuitDocumentPreview = api.circuitDocumentPreview(token, company.companyId, service.tripGroupId)
