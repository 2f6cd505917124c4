/*
 * Registers a company via the API using the registration's fields and returns the resulting
 * session.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckSession

suspend fun registerCompany(api: TruckApiClient, r: CompanyRegistration): TruckSession =
    api.registerCompany(r.ownerName, r.companyName, r.taxId, r.email, r.password)
