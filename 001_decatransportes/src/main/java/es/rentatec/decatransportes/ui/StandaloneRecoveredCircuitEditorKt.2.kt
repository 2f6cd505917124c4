package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.util.SavedVehicle
import es.rentatec.decatransportes.util.StandaloneRevisionJourney

// Callbacks that write edited values back into a row (text, vehicle plate, driver
// selection and clearing) and the small helpers that build driver labels.

private fun onRowNotesChanged(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    errorDelegate: MutableState<String>,
    text: String
) {
    // The row is copied with the new value and handed to updateRow by index. The row object passed
    // in is never changed.
    updateRow(rows, errorDelegate, index, row.copy(notes = text))
}

private fun vehicleLabel(vehicle: SavedVehicle): String {
    return vehicle.plate
}

private fun onRowVehicleSelected(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    errorDelegate: MutableState<String>,
    vehicle: SavedVehicle
) {
    updateRow(rows, errorDelegate, index, row.copy(vehiclePlate = vehicle.plate))
}

private fun onRowPlateTyped(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    errorDelegate: MutableState<String>,
    plate: String
) {
    // A typed plate is stored exactly as typed and is not looked up among saved vehicles, so a row
    // can hold a plate that no SavedVehicle has.
    updateRow(rows, errorDelegate, index, row.copy(vehiclePlate = plate))
}

// Driver name, flagged when the driver's app access is turned off.
private fun driverLabel(driver: DriverAccess): String {
    // Inactive drivers get a suffix but are not filtered out, so they can still be picked. An
    // inactive "Driver" shows as "Driver · acceso a app desactivado".
    return driver.driverName + (if (!driver.active) " \u00b7 acceso a app desactivado" else "")
}

private fun onRowDriverSelected(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    errorDelegate: MutableState<String>,
    driver: DriverAccess
) {
    // Only the membership id goes into the row. The driver's name is not copied.
    updateRow(rows, errorDelegate, index, row.copy(driverMembershipId = driver.membershipId))
}

private fun secondDriverLabel(driver: DriverAccess): String {
    return driver.driverName + (if (!driver.active) " \u00b7 acceso a app desactivado" else "")
}

private fun onRowSecondDriverSelected(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    errorDelegate: MutableState<String>,
    driver: DriverAccess
) {
    updateRow(rows, errorDelegate, index, row.copy(secondDriverMembershipId = driver.membershipId))
}

// Clears the second driver of the row.
private fun onRowSecondDriverCleared(
    index: Int,
    row: StandaloneRevisionJourney,
    rows: SnapshotStateList<EditableRecoveredRow>,
    errorDelegate: MutableState<String>
) {
    // Cleared is stored as 0L rather than null, so anything reading secondDriverMembershipId has
    // to treat 0L as having no second driver.
    updateRow(rows, errorDelegate, index, row.copy(secondDriverMembershipId = 0L))
}

// Editing the reason also clears any shown error.
private fun onReasonChanged(
    reasonDelegate: MutableState<String>,
    errorDelegate: MutableState<String>,
    text: String
) {
    setReasonText(reasonDelegate, text)
    setErrorText(errorDelegate, "")
}
