/*
 * Loads the journaled planning operation as JSON for the session account and the current company,
 * or null when the journal returns none.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.PlanningOperationJournal

import org.json.JSONObject

internal suspend fun loadPlanningOperation(initialSession: SessionPayload, companyId: MutableState<Long>): JSONObject? =
  PlanningOperationJournal.load(initialSession.account.id, companyId())
