package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckVehicle

/**
 * Registers a plate with its type for this company. A null authorization is passed on as given.
 */
internal suspend fun addVehicleDocument(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    plate: String,
    type: String,
    authorization: String?
): TruckVehicle =
    api.addDocumentVehicle(token, company.companyId, plate, type, authorization)
