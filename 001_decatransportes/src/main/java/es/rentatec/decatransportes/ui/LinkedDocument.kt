/*
 * Loads one document for a company by its id through canariasAwareDocument.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument

/**
 * This is the same lookup that confirmServiceAndNotify performs inline before notifying the
 * driver.
 */
private suspend fun linkedDocument(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    documentId: Long
): DecaDocument = api.canariasAwareDocument(token, company.companyId, documentId)
