/*
 * Builds the starting passenger-operations data for one company. PassengerOpsStore.bootstrap gets
 * the company id, two empty lists, the documents state's current value and the database data, and
 * its result is returned unchanged.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.PassengerOpsStore

private fun bootstrapPassengerOps(
    company: CompanyAccess,
    databaseData: PassengerOpsData,
    documents: MutableState<List<DecaDocument>>
): PassengerOpsData {
    return PassengerOpsStore.bootstrap(company.companyId, emptyList(), emptyList(), documents.value, databaseData)
}
