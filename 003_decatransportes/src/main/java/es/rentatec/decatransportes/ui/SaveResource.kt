/*
 * Saves a new vehicle or trailer, merges it into the matching list state, then closes the resource
 * form and shows a confirmation.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckCompanyAccess
import es.rentatec.decatransportes.model.TruckTrailer
import es.rentatec.decatransportes.model.TruckVehicle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveResource(
    api: TruckApiClient,
    token: String,
    company: TruckCompanyAccess,
    resourceKind: String,
    vehicles: MutableState<List<TruckVehicle>>,
    trailers: MutableState<List<TruckTrailer>>,
    resourcePlate: String,
    resourceType: String,
    authorizedOperatorCodes: String,
    resourceKindState: MutableState<String?>,
    message: MutableState<String>
) {
    // Throws IllegalStateException before any network call unless the company may manage document
    // resources.
    check(company.access.documentResourcesManage)
    // Any kind other than exactly "vehicle" is treated as a trailer, and the trailer path ignores
    // the type and operator codes.
    if (resourceKind == "vehicle") {
        val savedVehicle = withContext(Dispatchers.IO) {
            addVehicleDocument(api, token, company, resourcePlate, resourceType, authorizedOperatorCodes)
        }
        // distinctBy keeps the first occurrence, so if the id is already listed, the old entry
        // stays and the saved one is dropped.
        vehicles.value = (vehicles.value + savedVehicle).distinctBy(TruckVehicle::id)
    } else {
        val savedTrailer = withContext(Dispatchers.IO) {
            addTrailerDocument(api, token, company, resourcePlate)
        }
        trailers.value = (trailers.value + savedTrailer).distinctBy(TruckTrailer::id)
    }
    resourceKindState.value = null
    message.value = "Matrícula disponible para seleccionarla en el documento."
}
