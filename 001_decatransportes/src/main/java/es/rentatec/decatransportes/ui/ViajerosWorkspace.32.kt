/*
 * Reloads the operations data for the quote's company, replacing both the working and the saved
 * copy, then picks either one service by id or a whole trip group. It opens that selection in the
 * services screen. An identity triple of company, account and token is captured first and compared
 * again after the fetch and in cleanup, so a context switch mid-load cannot write stale data.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.SessionPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Opens the service (or circuit days) linked to a quote: reloads the operations data under the
// save lock, checks that the linked services still match and then shows them in the services screen.
internal suspend fun openQuoteService(
    initialSession: SessionPayload,
    token: String,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    lastSavedData: MutableState<PassengerOpsData>,
    opsData: MutableState<PassengerOpsData>,
    companyId: MutableState<Long>,
    databaseReadyCompanyId: MutableLongState,
    api: DecaApiClient,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    saveState: MutableState<String>,
    snapshotConflict: MutableState<Boolean>,
    reservationRetryKey: MutableIntState,
    serviceSeed: MutableState<PassengerService?>,
    circuitSeed: MutableState<CircuitEditSeed?>,
    screen: MutableState<String>,
    id: Long,
    groupId: Long = 0L,
    expectedIds: List<Long> = emptyList(),
) {
    // Valid targets are a positive service id, or a positive group id with a non-empty expected id
    // list; otherwise this throws IllegalStateException.
    check(
        (id > 0L || (groupId > 0L && expectedIds.isNotEmpty())) &&
            !quoteAcceptanceInFlight.value &&
            !busy.value
    ) { "Espera a que termine la aceptación." }
    // Unequal snapshots mean unsaved edits, which the reload below would silently overwrite.
    check(lastSavedData.value == opsData.value) {
        "Guarda o revisa los cambios pendientes antes de abrir el servicio."
    }
    val quoteIdentity = Triple(companyId.value, initialSession.account.id, token)
    quoteAcceptanceInFlight.value = true
    // Cleared while reloading so the company data is not treated as ready; it is set again only
    // after a successful fetch.
    databaseReadyCompanyId.longValue = 0L
    try {
        // Holding the save lock keeps a concurrent save from interleaving with the data
        // replacement.
        val services = saveMutex.withLock {
            val freshData = withContext(Dispatchers.IO) {
                api.desktopOps(quoteIdentity.third, quoteIdentity.first)
            }
            // Aborts before writing anything if the company, account or token changed while the
            // fetch ran.
            check(quoteIdentity == currentQuoteIdentity.value) { "La empresa activa cambió." }
            opsData.value = freshData
            // Making both copies equal marks the fresh data as having no pending changes.
            lastSavedData.value = freshData
            databaseReadyCompanyId.longValue = quoteIdentity.first
            saveState.value = "saved"
            snapshotConflict.value = false
            reservationRetryKey.intValue++
            if (groupId <= 0L) {
                val freshService = freshData.services.firstOrNull { item -> item.id == id }
                    ?: error("El servicio vinculado ya no está disponible. El presupuesto se conserva y no se creará otro automáticamente.")
                listOf(freshService)
            } else {
                val group = freshData.services.filter { item -> item.tripGroupId == groupId }
                // Comparing sets ignores order and duplicates: expected [7, 8] matches group ids
                // 8, 7 but not 7, 8, 9.
                if (group.isEmpty() || group.map { service -> service.id }.toSet() != expectedIds.toSet()) {
                    error("Las jornadas del circuito cambiaron. Actualiza el presupuesto antes de abrirlo.")
                }
                group
            }
        }
        // Exactly one seed is set and the other cleared, so the services screen opens in a single
        // mode.
        if (groupId > 0L) {
            serviceSeed.value = null
            circuitSeed.value = CircuitEditSeed(services, false)
        } else {
            circuitSeed.value = null
            // The single-service branch always yields a one-element list, so single() succeeds.
            serviceSeed.value = services.single()
        }
        screen.value = "services"
    } finally {
        // If the identity changed, the flag is left untouched.
        if (quoteIdentity == currentQuoteIdentity.value) {
            quoteAcceptanceInFlight.value = false
        }
    }
}
