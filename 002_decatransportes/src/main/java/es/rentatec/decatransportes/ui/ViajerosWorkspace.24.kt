/*
 * Saves a passenger operations snapshot for a company through the API, then applies the server's
 * occupancy confirmations to the workspace state. A flagged conflict for the selected company
 * stops the save before anything is sent. Otherwise the save runs under saveMutex: a stale
 * snapshot is dropped, the request runs on the IO dispatcher, and each dirty service's
 * acknowledgement is checked before the snapshot is marked confirmed. Results are applied only if
 * the saved company is still selected. They replace opsData directly, or are merged per service if
 * edits arrived during the save, and then the save status is updated.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.OccupancyLeg
import es.rentatec.decatransportes.util.OccupancyPlanning
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

suspend fun persistSnapshot(
    snapshot: PassengerOpsData,
    id: Long,
    stageCircuit: Boolean,
) {
    // While a snapshot conflict is flagged, every save for the selected company is refused with a
    // 409 until a reload clears the flag. Saves for other companies still go ahead.
    if (snapshotConflict && id == companyId) {
        showSnapshotConflictDialog = true
        throw DecaApiException("snapshot_conflict", "Recarga la operativa del servidor antes de guardar.", 409)
    }
    var acceptedSnapshot: PassengerOpsData? = null
    val accepted = saveMutex.withLock {
        // A snapshot of the selected company that no longer matches the current data is stale.
        if (id == companyId && snapshot != opsData) return@withLock false
        try {
            // The network call runs while the mutex is held, so two saves never overlap.
            val response = withContext(Dispatchers.IO) { api.saveDesktopOps(token, id, snapshot, stageCircuit) }
            val acknowledgements = response.optJSONArray("occupancy_ack")
            // A missing array gives an empty map, and non-object entries are skipped. If two acks
            // share an id, the later one replaces the earlier.
            val acknowledgedById = buildMap {
                for (index in 0 until (acknowledgements?.length() ?: 0)) {
                    val ack = acknowledgements!!.optJSONObject(index) ?: continue
                    put(ack.optLong("id"), ack)
                }
            }
            // Every modified service must be confirmed by the server with the same legs and context.
            for (service in snapshot.services.filter { it.occupancyDirty }) {
                val ack = acknowledgedById[service.id]
                    ?: throw IllegalStateException("El servidor no confirmó los trayectos. Recarga antes de continuar.")
                // A service whose legs were all removed needs no validity here. Any other service
                // needs occupancy_valid plus a 64-character lowercase hex revision.
                val validAck = service.occupancyLegs.isEmpty() ||
                    (ack.optBoolean("occupancy_valid") &&
                        ack.optString("occupancy_revision").matches(Regex("^[a-f0-9]{64}$")))
                if (!validAck) throw IllegalStateException("El servidor no confirmó los horarios. Recarga antes de continuar.")
                val segments = ack.optJSONArray("occupancy_segments")
                    ?: throw IllegalStateException("El servidor no devolvió los trayectos guardados.")
                // List equality is used, so the order and count of legs must match. For example,
                // two local legs against one returned segment throws.
                val confirmedLegs = List(segments.length()) { index ->
                    val segment = segments.getJSONObject(index)
                    OccupancyLeg(segment.optString("start"), segment.optString("end"))
                }
                if (confirmedLegs != service.occupancyLegs) {
                    throw IllegalStateException("El servidor devolvió otros trayectos. Recarga antes de continuar.")
                }
                // Removing every leg must come back with occupancy_valid false and a blank
                // revision. Such a service skips the context check.
                if (confirmedLegs.isEmpty()) {
                    if (ack.optBoolean("occupancy_valid") || ack.optString("occupancy_revision").isNotBlank()) {
                        throw IllegalStateException("El servidor no confirmó la eliminación de los trayectos.")
                    }
                    continue
                }
                val context = ack.optJSONObject("occupancy_context")
                    ?: throw IllegalStateException("El servidor no devolvió el contexto de los trayectos.")
                // Each pair from OccupancyPlanning.binding must equal the context string exactly.
                // A missing key reads as an empty string.
                if (!OccupancyPlanning.binding(service).all { (key, value) -> context.optString(key) == value }) {
                    throw IllegalStateException("Los datos del servicio no coinciden. Recarga antes de continuar.")
                }
            }
            // Only dirty services that have an ack take the server's revision, context and
            // validity and lose the dirty flag. All other services are kept unchanged.
            val confirmedData = snapshot.copy(services = snapshot.services.map { localService ->
                val ack = acknowledgedById[localService.id]
                if (!localService.occupancyDirty || ack == null) localService
                else localService.copy(
                    occupancyRevision = ack.optString("occupancy_revision"),
                    occupancyContext = ack.optJSONObject("occupancy_context")?.toString().orEmpty(),
                    occupancyValid = ack.optBoolean("occupancy_valid"),
                    occupancyDirty = false,
                )
            })
            acceptedSnapshot = confirmedData
            true
        } catch (error: DecaApiException) {
            // A conflict sets the same flag checked at the start, which blocks later saves. The
            // error is rethrown in every case.
            if (error.code == "snapshot_conflict" && id == companyId) {
                snapshotConflict = true
                showSnapshotConflictDialog = true
                saveState = "error"
            }
            throw error
        }
    }
    // A stale snapshot, or a save for a company that is no longer selected, leaves the workspace
    // state untouched.
    if (!accepted || id != companyId) return
    val acceptedData = acceptedSnapshot ?: snapshot
    if (opsData == snapshot) {
        opsData = acceptedData
    } else {
        // Data changed while saving: merge the server confirmation into the current services.
        val savedById = snapshot.services.associateBy { service -> service.id }
        val confirmedById = acceptedData.services.associateBy { service -> service.id }
        opsData = opsData.copy(services = opsData.services.map { service ->
            val saved = savedById[service.id]
            val confirmed = confirmedById[service.id]
            // Only services that were dirty when saved and are clean in the confirmation are
            // reconciled. Services added after the save keep their current state.
            if (saved != null && confirmed != null && saved.occupancyDirty && !confirmed.occupancyDirty) {
                OccupancyPlanning.reconcile(
                    service,
                    saved,
                    confirmed.occupancyRevision,
                    confirmed.occupancyContext,
                    confirmed.occupancyValid,
                )
            } else {
                service
            }
        })
    }
    lastSavedData = acceptedData
    lastSavedTime = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
    databaseSaveWarningShown = false
    // If edits arrived during the save, opsData differs from the confirmed data, so the state
    // stays pending for another save.
    saveState = if (opsData == acceptedData) "saved" else "pending"
    reservationView = CircuitReservationView.Loading
    reservationRetryKey += 1
}
