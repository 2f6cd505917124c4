/*
 * Reloads the workshop inventory from the current query text after trimming it, and forwards every
 * screen state holder unchanged to the shared loader.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.WorkshopOrder
import es.rentatec.decatransportes.model.WorkshopPart
import es.rentatec.decatransportes.model.WorkshopSnapshot

/**
 * Only leading and trailing whitespace is dropped before loading, so "  brake  " is sent as
 * "brake" and whitespace-only text becomes an empty query; queryText itself is left untouched.
 */
internal suspend fun reloadWithTrimmedQuery(
    queryText: MutableState<String>, requestSequence: MutableLongState, loadingWorkshop: MutableState<Boolean>,
    api: DecaApiClient, token: String, companyId: Long, snapshot: MutableState<WorkshopSnapshot?>,
    appliedQuery: MutableState<String>, offlineStale: MutableState<Boolean>,
    partDraft: MutableState<WorkshopPart>, orderDraft: MutableState<WorkshopOrder>,
    stockDraft: MutableState<WorkshopPart>, partEditorNeedsReload: MutableState<Boolean>,
    partEditorError: MutableState<String?>, adminNotice: MutableState<String?>
) = loadWorkshopInventory(requestSequence, loadingWorkshop, api, token, companyId, snapshot, appliedQuery, offlineStale, partDraft, orderDraft, stockDraft, partEditorNeedsReload, partEditorError, adminNotice, queryText.value.trim())
