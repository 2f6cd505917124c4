package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.OccupancyLeg
import es.rentatec.decatransportes.util.OccupancyPlanning
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Saves the passenger operations snapshot to the server under the save mutex, checks the
// server's occupancy acknowledgements and then updates the local state.
private suspend fun persistSnapshot(
    saveMutex: Mutex,
    snapshotConflict: MutableState<Boolean>,
    companyId: MutableState<Long>,
    showSnapshotConflictDialog: MutableState<Boolean>,
    opsData: MutableState<PassengerOpsData>,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    collaboratorTransferPaused: MutableState<Boolean>,
    api: DecaApiClient,
    token: String,
    saveState: MutableState<String>,
    lastSavedData: MutableState<PassengerOpsData>,
    lastSavedTime: MutableState<String>,
    databaseSaveWarningShown: MutableState<Boolean>,
    reservationView: MutableState<CircuitReservationView>,
    reservationRetryKey: MutableIntState,
    snapshot: PassengerOpsData,
    id: Long,
    stageCircuit: Boolean,
) {
    // A conflict already flagged for the open company blocks every save before the mutex is taken,
    // so the user must reload first.
    if (snapshotConflict.value && id == companyId.value) {
        showSnapshotConflictDialog.value = true
        throw DecaApiException(
            "snapshot_conflict",
            "Recarga la operativa del servidor antes de guardar.",
            409,
        )
    }
    var persistedData: PassengerOpsData? = null
    val persisted = saveMutex.withLock {
        // Saving is skipped when local edits arrived after the snapshot was taken, or while a
        // quote acceptance or collaborator transfer is running. This check applies only to the
        // open company; other ids always save.
        val collaboratorMergePending = id == companyId.value &&
            (
                snapshot != opsData.value ||
                    quoteAcceptanceInFlight.value ||
                    collaboratorTransferPaused.value
                )

        // A false result leaves all local state untouched below.
        if (collaboratorMergePending) return@withLock false

        try {
            // The network call runs inside the lock, so saves never overlap.
            val response = withContext(Dispatchers.IO) {
                api.saveDesktopOps(
                    token,
                    id,
                    snapshot,
                    stageCircuit,
                )
            }

            val accepted = response.optJSONArray("occupancy_ack")
            // Entries without an object are skipped. With duplicate ids, the last one wins. A
            // missing id reads as 0.
            val acceptedById = mutableMapOf<Long, JSONObject>()
            if (accepted != null) {
                for (position in 0 until accepted.length()) {
                    val item = accepted.optJSONObject(position)
                    if (item != null) acceptedById[item.optLong("id")] = item
                }
            }

            // Every dirty service must be acknowledged. These checks throw IllegalStateException
            // rather than DecaApiException, so no conflict is flagged and persistedData stays
            // null.
            snapshot.services.filter { it.occupancyDirty }.forEach { service ->
                val item = acceptedById[service.id]
                    ?: error("El servidor no confirmó los trayectos. Recarga antes de continuar.")
                // Services with legs need a valid acknowledgement with a 64-char hex revision.
                val timesConfirmed = service.occupancyLegs.isEmpty() ||
                    (
                        item.optBoolean("occupancy_valid") &&
                            item.optString("occupancy_revision").matches(Regex("^[a-f0-9]{64}$"))
                        )
                if (!timesConfirmed) error("El servidor no confirmó los horarios. Recarga antes de continuar.")
                val segments = item.optJSONArray("occupancy_segments")
                    ?: error("El servidor no devolvió los trayectos guardados.")
                val persistedLegs = buildList {
                    for (position in 0 until segments.length()) {
                        val segment = segments.getJSONObject(position)
                        add(OccupancyLeg(segment.optString("start"), segment.optString("end")))
                    }
                }
                // The returned legs must match the sent ones exactly, including their order.
                if (persistedLegs != service.occupancyLegs) {
                    error("El servidor devolvió otros trayectos. Recarga antes de continuar.")
                }
                // Cleared legs must come back marked invalid and with a blank revision.
                if (persistedLegs.isEmpty()) {
                    if (
                        item.optBoolean("occupancy_valid", false) ||
                        item.optString("occupancy_revision").isNotBlank()
                    ) error("El servidor no confirmó la eliminación de los trayectos.")
                    return@forEach
                }
                val context = item.optJSONObject("occupancy_context")
                    ?: error("El servidor no devolvió el contexto de los trayectos.")
                val positiveBinding = OccupancyPlanning.binding(service)
                // A key missing from the context reads as an empty string and fails the comparison
                // unless the expected value is also empty.
                if (positiveBinding.any { (key, expected) -> context.optString(key) != expected }) {
                    error("Los datos del servicio no coinciden. Recarga antes de continuar.")
                }
            }

            persistedData = snapshot.copy(
                services = snapshot.services.map { service ->
                    val item = acceptedById[service.id]
                    // Clean services are kept as sent, so their old revision and context survive.
                    if (!service.occupancyDirty || item == null) service
                    else service.copy(
                        occupancyRevision = item.optString("occupancy_revision"),
                        occupancyContext = item.optJSONObject("occupancy_context")?.toString().orEmpty(),
                        occupancyValid = item.optBoolean("occupancy_valid", false),
                        occupancyDirty = false,
                    )
                },
            )
            true
        } catch (conflict: DecaApiException) {
            // Only conflicts for the open company are flagged. The exception is always rethrown.
            if (conflict.code == "snapshot_conflict" &&
                id == companyId.value
            ) {
                snapshotConflict.value = true
                showSnapshotConflictDialog.value = true
                saveState.value = "error"
            }
            throw conflict
        }
    }
    // Results are dropped if the user switched company during the save.
    if (persisted && id == companyId.value) {
        val acceptedData = persistedData ?: snapshot
        // If there were no edits during the save, the whole accepted snapshot is applied.
        // Otherwise newer edits are kept, and server results are merged only into services this
        // save cleaned.
        if (opsData.value == snapshot) {
            opsData.value = acceptedData
        } else {
            val savedById = snapshot.services.associateBy { it.id }
            val responseById = acceptedData.services.associateBy { it.id }
            opsData.value = opsData.value.copy(
                services = opsData.value.services.map { service ->
                    val saved = savedById[service.id]
                    val returned = responseById[service.id]
                    if (
                        saved != null &&
                        returned != null &&
                        saved.occupancyDirty &&
                        !returned.occupancyDirty
                    ) {
                        OccupancyPlanning.reconcile(
                            service,
                            saved,
                            returned.occupancyRevision,
                            returned.occupancyContext,
                            returned.occupancyValid,
                        )
                    } else {
                        service
                    }
                },
            )
        }
        lastSavedData.value = acceptedData
        lastSavedTime.value = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        databaseSaveWarningShown.value = false
        // The state is "pending" when edits arrived while saving.
        saveState.value = if (opsData.value == acceptedData) "saved" else "pending"
        reservationView.value = CircuitReservationView.Loading
        // Bumping the key forces the reservation view to reload.
        reservationRetryKey.intValue += 1
    }
}
