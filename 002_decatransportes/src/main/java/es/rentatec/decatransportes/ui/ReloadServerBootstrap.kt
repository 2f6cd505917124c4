/*
 * Rebuilds passenger-ops data for one company from freshly fetched data plus the documents
 * currently held in Compose state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.PassengerOpsStore

class ReloadServerBootstrap(
    private val targetCompanyId: Long,
    private val fresh: PassengerOpsData,
    private val documents: MutableState<List<DecaDocument>>
) {
    /**
     * Reads documents.value at call time, not at construction, and passes empty lists as the
     * second and third arguments.
     */
    fun bootstrap(): PassengerOpsData =
        PassengerOpsStore.bootstrap(targetCompanyId, emptyList(), emptyList(), documents.value, fresh)
}
