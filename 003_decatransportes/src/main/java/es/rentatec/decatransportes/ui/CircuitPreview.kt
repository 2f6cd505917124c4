/*
 * Fetches the document preview for the circuit that a passenger service belongs to, using the
 * service's trip group id as the circuit id within the given company.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.CircuitDocumentPreview
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerService

internal suspend fun circuitPreview(
  api: DecaApiClient,
  token: String,
  company: CompanyAccess,
  candidate: PassengerService,
): CircuitDocumentPreview = api.circuitDocumentPreview(
  token = token,
  companyId = company.companyId,
  circuitId = candidate.tripGroupId,
)
