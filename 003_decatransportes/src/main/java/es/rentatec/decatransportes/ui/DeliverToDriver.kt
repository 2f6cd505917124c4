/*
 * Notifies the driver of a passenger service about a document, sending the company id, the whole
 * service and the document's id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerService

/**
 * The client's Boolean result is returned unchanged, without any handling here.
 */
internal suspend fun deliverToDriver(
  api: DecaApiClient,
  token: String,
  company: CompanyAccess,
  candidate: PassengerService,
  document: DecaDocument,
): Boolean = api.notifyServiceDriver(
  token = token,
  companyId = company.companyId,
  service = candidate,
  documentId = document.id,
)
