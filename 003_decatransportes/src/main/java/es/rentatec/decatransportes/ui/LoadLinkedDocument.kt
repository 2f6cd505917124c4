/*
 * Loads one document by its linked id for the given company through the client's
 * canariasAwareDocument call and returns it unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument

internal suspend fun loadLinkedDocument(
  api: DecaApiClient,
  token: String,
  company: CompanyAccess,
  linkedId: Long,
): DecaDocument = api.canariasAwareDocument(
  token = token,
  companyId = company.companyId,
  documentId = linkedId,
)
