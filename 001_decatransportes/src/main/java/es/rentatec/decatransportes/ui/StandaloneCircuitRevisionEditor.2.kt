/*
 * Handlers for edits to the fields of a revision journey row. Each one builds a copy of the given
 * journey with a single text field replaced by the new value. It then passes that copy, along with
 * the row list, the error state and the index, to updateRow. The five handlers differ only in
 * which field they set.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.util.SavedVehicle
import es.rentatec.decatransportes.util.StandaloneRevisionJourney

/**
 * The copy starts from the row argument, not from the list entry at index, so every other field
 * keeps whatever values that argument carries.
 */
private fun onLabelChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: String
) {
    updateRow(rows, errorDelegate, index, row.copy(label = it))
}

private fun onViaStopChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: String
) {
    updateRow(rows, errorDelegate, index, row.copy(viaStop = it))
}

/**
 * The departure text is stored exactly as typed, with no parsing or checking before updateRow.
 */
private fun onDepartureChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: String
) {
    updateRow(rows, errorDelegate, index, row.copy(departure = it))
}

private fun onNotesChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: String
) {
    updateRow(rows, errorDelegate, index, row.copy(notes = it))
}

private fun onServiceCodeChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: String
) {
    updateRow(rows, errorDelegate, index, row.copy(serviceCode = it))
}
