/*
 * Seeds PassengerOpsStore for one company from database data already loaded and the documents
 * currently held in Compose state, passing empty lists for its other two inputs.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.PassengerOpsStore

/**
 * Reads documentsState.value once at call time, so later changes to the state are not passed to
 * the store.
 */
internal fun bootstrapPassengerOps(
    company: CompanyAccess,
    databaseData: PassengerOpsData,
    documentsState: MutableState<List<DecaDocument>>
) =
    PassengerOpsStore.bootstrap(
        company.companyId,
        emptyList(),
        emptyList(),
        documentsState.value,
        databaseData
    )
