/*
 * Bootstraps the store's passenger ops for the company from the database data and the current
 * documents, with empty lists for the two other inputs.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.PassengerOpsStore

/**
 * Reads documents.value once, when called, so later updates to that state are not passed along.
 */
suspend fun passengerOpsBootstrap(company: CompanyAccess, databaseData: PassengerOpsData, documents: MutableState<List<DecaDocument>>): PassengerOpsData =
    PassengerOpsStore.bootstrap(company.companyId, emptyList(), emptyList(), documents.value, databaseData)
