/*
 * Applies a notes edit to one journey row by building a copy with the new text and handing it to
 * updateRow.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.util.SavedVehicle
import es.rentatec.decatransportes.util.StandaloneRevisionJourney

private fun onRowNotesChanged(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    errorDelegate: MutableState<String>,
    text: String
) {
    // Only notes changes in the copy; index picks the slot in rows, and errorDelegate goes along
    // unchanged.
    updateRow(rows, errorDelegate, index, row.copy(notes = text))
}
