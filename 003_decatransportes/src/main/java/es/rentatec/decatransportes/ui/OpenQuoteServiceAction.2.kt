/*
 * Bundles the session, token, save Mutex, Compose state holders and API client that
 * openQuoteService needs, so callers can open quote services by ids alone. Both invoke overloads
 * forward every field in the same order and differ only in the trailing arguments. The states are
 * passed as MutableState references, not snapshots, so any writes openQuoteService makes through
 * them land in the caller's holders.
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

import kotlinx.coroutines.sync.Mutex

internal class OpenQuoteServiceAction(
    private val initialSession: SessionPayload,
    private val token: String,
    private val saveMutex: Mutex,
    private val quoteAcceptanceInFlight: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val lastSavedData: MutableState<PassengerOpsData>,
    private val opsData: MutableState<PassengerOpsData>,
    private val companyId: MutableState<Long>,
    private val databaseReadyCompanyId: MutableLongState,
    private val api: DecaApiClient,
    private val currentQuoteIdentity: State<Triple<Long, Long, String>>,
    private val saveState: MutableState<String>,
    private val snapshotConflict: MutableState<Boolean>,
    private val reservationRetryKey: MutableIntState,
    private val serviceSeed: MutableState<PassengerService?>,
    private val circuitSeed: MutableState<CircuitEditSeed?>,
    private val screen: MutableState<String>
) {
    suspend operator fun invoke(groupId: Long, ids: List<Long>) {
        // Passes 0L in the slot the other overload fills with serviceId, then adds the group id
        // and its list of ids.
        openQuoteService(initialSession, token, saveMutex, quoteAcceptanceInFlight, busy, lastSavedData, opsData, companyId, databaseReadyCompanyId, api, currentQuoteIdentity, saveState, snapshotConflict, reservationRetryKey, serviceSeed, circuitSeed, screen, 0L, groupId, ids)
    }

    /** The single service of an accepted quote, by its id (openQuote). */
    suspend operator fun invoke(serviceId: Long) {
        // Supplies serviceId in that slot and omits groupId and ids entirely.
        openQuoteService(initialSession, token, saveMutex, quoteAcceptanceInFlight, busy, lastSavedData, opsData, companyId, databaseReadyCompanyId, api, currentQuoteIdentity, saveState, snapshotConflict, reservationRetryKey, serviceSeed, circuitSeed, screen, serviceId)
    }
}
