/*
 * Builds one TruckDataBundle for a company from four API calls made in sequence, with
 * documentsPage called with 0 and 100.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess

private fun loadTruckData(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
): TruckDataBundle = TruckDataBundle(
    drivers = api.drivers(token, company.companyId),
    vehicles = api.vehicles(token, company.companyId),
    trailers = api.trailers(token, company.companyId),
    documents = api.documentsPage(token, company.companyId, 0, 100),
)
