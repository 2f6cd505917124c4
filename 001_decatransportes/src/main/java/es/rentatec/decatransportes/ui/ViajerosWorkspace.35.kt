/*
 * Saves a passenger client into the company's operations snapshot and returns it only when the
 * last saved data holds an identical record. It refuses to start while a load, save, conflict or
 * pending planning write is active, then sets the shared busy flags, upserts the client, persists
 * and flushes. On failure it rolls back the working copy, raises a conflict dialog when the server
 * may hold the client anyway, and rethrows.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.FavoritesStore
import es.rentatec.decatransportes.util.PassengerOpsStore
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SavedContractor
import java.util.Locale

private suspend fun saveClientConfirmed(
    candidate: PassengerClient,
    requestId: String,
): PassengerClient {
    check(
        !busy &&
            !clientSaveBusy &&
            databaseReadyCompanyId == companyId
    ) { "Espera a que termine la carga o el guardado y vuelve a intentarlo." }
    check(
        !snapshotConflict &&
            planningJournalReady &&
            planningPending == null
    ) { "Resuelve el guardado pendiente de la operativa antes de guardar el cliente." }
    val targetCompanyId = companyId
    // Every check after a flush compares against this identity, so a company or session switch
    // mid-save aborts instead of applying results to another context.
    val identity = Triple(targetCompanyId, initialSession.account.id, token)
    var previousSnapshot: PassengerOpsData? = null
    var submittedSnapshot: PassengerOpsData? = null
    var attemptedClient: PassengerClient? = null
    var clearAfterConfirmation = false
    busy = true
    clientSaveBusy = true
    try {
        flushLatest(targetCompanyId)
        check(identity == currentQuoteIdentity) { "La empresa o la sesión cambió. Vuelve a abrir la ficha del cliente." }
        // A retry with the same requestId reuses the id generated first, so it upserts the same
        // client rather than adding a duplicate; a positive candidate id is kept as is.
        val id = candidate.id.takeIf { it > 0L }
            ?: clientSaveRequestIds.getOrPut(requestId) { opsData.nextId() }
        // A tax id of " b123 " becomes "B123", so the later equality check compares against the
        // record actually submitted.
        val expected = candidate.copy(id = id, taxId = candidate.taxId.trim().uppercase(Locale.ROOT))
        previousSnapshot = opsData
        attemptedClient = expected
        val submitted = PassengerOpsStore.upsertClient(targetCompanyId, opsData, expected)
        submittedSnapshot = submitted
        opsData = submitted
        saveState = "saving"
        // From here the snapshot may reach storage, so any failure is treated as an unknown
        // outcome unless it is acknowledged or definitely rejected.
        clearAfterConfirmation = true
        persistSnapshot(submitted, targetCompanyId)
        flushLatest(targetCompanyId)
        check(identity == currentQuoteIdentity) { "La empresa o la sesión cambió. Vuelve a abrir la ficha del cliente." }
        // Confirmation needs the whole stored record to equal expected, not just a matching id.
        val confirmed = lastSavedData?.clients
            ?.firstOrNull { client -> client.id == id }
            ?.takeIf { client -> client == expected }
        check(confirmed != null) { "No se ha confirmado la ficha completa del cliente. Vuelve a intentar el guardado." }
        // A failure while saving the favorite contractor is swallowed and does not fail the client
        // save.
        runCatching {
            FavoritesStore.saveContractor(
                ProductModule.VIAJEROS,
                targetCompanyId,
                SavedContractor(confirmed.name, confirmed.taxId, confirmed.address)
            )
            savedContractors = FavoritesStore.contractors(ProductModule.VIAJEROS, targetCompanyId)
        }
        showMessage("Cliente guardado en la agenda.")
        return confirmed
    } catch (failure: Exception) {
        if (identity == currentQuoteIdentity) {
            val attempted = attemptedClient
            val previous = previousSnapshot
            val submitted = submittedSnapshot
            val acknowledged = attempted != null && lastSavedData?.clients?.any { it == attempted } == true
            // A structured 422 counts as a definite rejection; 408, 409, a 500 or a plain network
            // error do not.
            val definiteRejection = (failure as? DecaApiException)?.let { api ->
                api.structuredRejection && api.status in 400..499 && api.status !in setOf(408, 409)
            } == true
            // The snapshot was sent but neither confirmed nor clearly rejected, so the
            // server may hold the client anyway.
            val unknownOutcome = clearAfterConfirmation && !acknowledged && !definiteRejection
            if (unknownOutcome) {
                // The review flag is raised only when the conflict is new.
                if (!snapshotConflict) clientOperationNeedsReview = true
                snapshotConflict = true
                showSnapshotConflictDialog = true
            }
            // Undo the unconfirmed client in the working copy.
            if (attempted != null && previous != null && submitted != null) {
                opsData = rollbackUnconfirmedClient(opsData, previous, submitted, attempted, lastSavedData)
            }
            saveState = "error"
        }
        throw failure
    } finally {
        clientSaveBusy = false
        // clientSaveBusy is always cleared, but busy only while the session identity is still the
        // one this save started with.
        if (identity == currentQuoteIdentity) busy = false
    }
}
