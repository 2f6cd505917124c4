/*
 * Registers a trailer plate for the company through the API and returns the resulting trailer;
 * only the company's id is sent.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckTrailer

internal suspend fun addTrailerDocument(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    plate: String
): TruckTrailer =
    api.addDocumentTrailer(token, company.companyId, plate)
