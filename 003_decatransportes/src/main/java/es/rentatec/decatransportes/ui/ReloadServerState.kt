/*
 * Rebuilds passenger operations data for one company via PassengerOpsStore.bootstrap from fresh
 * server data, reading the documents state once and passing empty company and contact lists.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.PassengerOpsStore

internal fun reloadServerState(
    targetCompanyId: Long,
    fresh: PassengerOpsData,
    documents: MutableState<List<DecaDocument>>
): PassengerOpsData = PassengerOpsStore.bootstrap(
    companyId = targetCompanyId,
    companies = emptyList(),
    contacts = emptyList(),
    documents = documents.value,
    serverData = fresh
)
