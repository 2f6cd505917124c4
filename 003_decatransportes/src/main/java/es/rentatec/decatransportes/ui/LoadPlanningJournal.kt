/*
 * Reads the planning operation journal for the session's account id and the currently selected
 * company id, yielding a JSONObject or null.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.PlanningOperationJournal
import org.json.JSONObject

private suspend fun loadPlanningJournal(
    initialSession: SessionPayload,
    companyId: MutableState<Long>,
): JSONObject? = PlanningOperationJournal.load(initialSession.account.id, companyId.value)
