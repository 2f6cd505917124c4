package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.util.SavedVehicle
import es.rentatec.decatransportes.util.StandaloneRevisionJourney

// Callbacks that apply edits from the revision form to the circuit fields or to
// a journey row, and the mappers that turn service, vehicle and driver choices
// into labels. Editing any field clears the current error message.

private fun onNameChange(nameDelegate: MutableState<String>, errorDelegate: MutableState<String>, it: String) {
    setName(nameDelegate, it)
    setError(errorDelegate, "")
}

private fun onStartChange(startDelegate: MutableState<String>, errorDelegate: MutableState<String>, it: String) {
    setStart(startDelegate, it)
    setError(errorDelegate, "")
}

private fun onEndChange(endDelegate: MutableState<String>, errorDelegate: MutableState<String>, it: String) {
    setEnd(endDelegate, it)
    setError(errorDelegate, "")
}

private fun onLabelChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: String
) {
    // Every other field of the copy comes from `row`, so it should be the current value at
    // `index`. A stale row would bring back older values in the other fields. The same holds for
    // every row callback below.
    updateRow(rows, errorDelegate, index, row.copy(label = it))
}

private fun onOriginChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: String
) {
    updateRow(rows, errorDelegate, index, row.copy(origin = it))
}

private fun onDestinationChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: String
) {
    updateRow(rows, errorDelegate, index, row.copy(destination = it))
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

// Service options are (key, label) pairs; the label is shown, the key is stored.
private fun serviceTypeLabel(it: Pair<String, String>): String {
    return it.second
}

private fun onServiceTypeSelected(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: Pair<String, String>
) {
    // Only the key is stored on the row, never the shown label.
    updateRow(rows, errorDelegate, index, row.copy(serviceType = it.first))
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

private fun vehicleLabel(it: SavedVehicle): String {
    return it.plate
}

private fun onVehicleSelected(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: SavedVehicle
) {
    // Picking a saved vehicle keeps nothing but its plate, the same field that typing in
    // onPlateChange writes. The row holds no reference to the SavedVehicle itself.
    updateRow(rows, errorDelegate, index, row.copy(plate = it.plate))
}

private fun onPlateChange(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: String
) {
    updateRow(rows, errorDelegate, index, row.copy(plate = it))
}

// Drivers without app access are still listed, but marked as such.
private fun driverLabel(it: DriverAccess): String {
    return it.driverName + (if (!it.active) " · acceso a app desactivado" else "")
}

private fun onDriverSelected(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: DriverAccess
) {
    // The row keeps the membership id, not the name. Drivers with app access disabled can be
    // picked here too; they are only flagged in the label.
    updateRow(rows, errorDelegate, index, row.copy(driverMembershipId = it.membershipId))
}

/**
 * Same format as driverLabel, so both pickers read alike.
 */
private fun secondDriverLabel(it: DriverAccess): String {
    return it.driverName + (if (!it.active) " · acceso a app desactivado" else "")
}

private fun onSecondDriverSelected(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>,
    it: DriverAccess
) {
    // Nothing here stops the second driver from matching the first. Both fields accept any
    // membershipId.
    updateRow(rows, errorDelegate, index, row.copy(secondDriverMembershipId = it.membershipId))
}

// 0 means no second driver assigned.
private fun onSecondDriverCleared(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRevisionRow>,
    errorDelegate: MutableState<String>
) {
    // Clearing goes through updateRow like any other edit, so it also resets the error message.
    updateRow(rows, errorDelegate, index, row.copy(secondDriverMembershipId = 0L))
}

private fun onReasonChange(reasonDelegate: MutableState<String>, errorDelegate: MutableState<String>, it: String) {
    setReason(reasonDelegate, it)
    setError(errorDelegate, "")
}
