/*
 * Reloads the workshop inventory with the query that is already applied, so a refresh keeps the
 * same query while every screen state holder is handed to the shared loader.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopPart
import es.rentatec.decatransportes.model.WorkshopSnapshot

/**
 * appliedQuery.value is read once when this call starts, so a change to appliedQuery while the
 * load runs does not alter the query that is sent.
 */
internal suspend fun reloadWithAppliedQuery(
    appliedQuery: MutableState<String>, requestSequence: MutableLongState, loadingWorkshop: MutableState<Boolean>,
    api: DecaApiClient, token: String, companyId: Long, snapshot: MutableState<WorkshopSnapshot?>,
    offlineStale: MutableState<Boolean>, partDraft: MutableState<WorkshopPart>,
    orderDraft: MutableState<WorkshopOrder>, stockDraft: MutableState<WorkshopPart>,
    partEditorNeedsReload: MutableState<Boolean>, partEditorError: MutableState<String?>,
    adminNotice: MutableState<String?>
) = loadWorkshopInventory(requestSequence, loadingWorkshop, api, token, companyId, snapshot, appliedQuery, offlineStale, partDraft, orderDraft, stockDraft, partEditorNeedsReload, partEditorError, adminNotice, appliedQuery.value)
