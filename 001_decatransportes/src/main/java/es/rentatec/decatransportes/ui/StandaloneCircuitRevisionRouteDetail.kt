/*
 * Reads the current load function from the Compose State at call time and passes its JSON for the
 * company and document to parseStandaloneRevisionDetail, returning the snapshot.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.State

import es.rentatec.decatransportes.util.StandaloneRevisionSnapshot
import es.rentatec.decatransportes.util.parseStandaloneRevisionDetail

import org.json.JSONObject

internal suspend fun standaloneCircuitRevisionRouteDetail(
    companyId: Long,
    documentId: Long,
    latestLoadDelegate: State<(Long, Long) -> JSONObject>,
): StandaloneRevisionSnapshot {
    val latestLoad = latestLoadDelegate.value
    return parseStandaloneRevisionDetail(latestLoad(companyId, documentId), companyId, documentId)
}
