/*
 * Loads the planning operation journal for the session's account and the company held in the
 * selection state, which is read once at call time.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.PlanningOperationJournal

private suspend fun loadPlanningJournal(
    activeSession: SessionPayload,
    activeCompanySelection: MutableState<Long>
) = PlanningOperationJournal.load(
    activeSession.account.id, activeCompanySelection.value)
