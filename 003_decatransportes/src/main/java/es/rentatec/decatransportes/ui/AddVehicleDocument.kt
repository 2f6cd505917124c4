package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckVehicle

/**
 * Registers a plate with its type for this company; the authorization is passed on as given.
 */
internal suspend fun addVehicleDocument(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    plate: String,
    type: String,
    authorization: String
): TruckVehicle =
    api.addDocumentVehicle(token, company.companyId, plate, type, authorization)
