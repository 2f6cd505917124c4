/*
 * Fetches a company's drivers, vehicles, trailers and documents with one token, one after another,
 * and collects them into a single bundle.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

internal suspend fun loadTruckDataBundle(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
): TruckDataBundle =
    TruckDataBundle(
        drivers = api.drivers(token, company.companyId),
        vehicles = api.vehicles(token, company.companyId),
        trailers = api.trailers(token, company.companyId),
        documents = api.documentsPage(token, company.companyId, offset = 0, limit = 100),
    )
