package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

// Forwards a plate change from the editor to the circuit editor's changePlate logic.
internal class ChangePlateHandler(
    private val byDate: SnapshotStateMap<String, StandaloneCircuitJourneyDraft>,
    private val plateExceptions: SnapshotStateList<String>,
    private val commonPlate: MutableState<String>,
) : (String) -> Unit {
    /**
     * As a (String) -> Unit, this object can serve as a plate callback; each call passes the same
     * three states and the new plate to changePlate.
     */
    override fun invoke(plate: String) {
        changePlate(byDate, plateExceptions, commonPlate, plate)
    }
}
