package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.SessionPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Refresh that runs after a quote is accepted: it reloads the passenger data under the save lock
// and applies it only if the quote identity is still current. The in-flight flag is cleared
// afterwards (also on failure) as long as the identity has not changed meanwhile.
internal suspend fun refreshAfterQuoteAcceptance(
    initialSession: SessionPayload,
    token: String,
    saveMutex: Mutex,
    quoteAcceptanceInFlight: MutableState<Boolean>,
    companyId: MutableState<Long>,
    api: DecaApiClient,
    currentQuoteIdentity: State<Triple<Long, Long, String>>,
    opsData: MutableState<PassengerOpsData>,
    lastSavedData: MutableState<PassengerOpsData>,
    databaseReadyCompanyId: MutableLongState,
    saveState: MutableState<String>,
    snapshotConflict: MutableState<Boolean>,
    reservationRetryKey: MutableIntState,
) {
    if (!quoteAcceptanceInFlight.value) return
    // Captured before suspending, so the later checks catch a company, account or token switch
    // made during the fetch.
    val identity = Triple(companyId.value, initialSession.account.id, token)
    try {
        saveMutex.withLock {
            val fresh = withContext(Dispatchers.IO) {
                api.desktopOps(identity.third, identity.first)
            }
            // A result fetched for an outdated identity is dropped.
            if (identity == currentQuoteIdentity.value) {
                opsData.value = fresh
                // Same snapshot in both, so nothing counts as unsaved.
                lastSavedData.value = fresh
                databaseReadyCompanyId.longValue = identity.first
                saveState.value = "saved"
                snapshotConflict.value = false
                reservationRetryKey.intValue = reservationRetryKey.intValue + 1
            }
        }
    } finally {
        // Only a refresh whose identity is still current clears the flag, so a stale one cannot
        // end a newer acceptance; runs even when the fetch throws.
        if (identity == currentQuoteIdentity.value) {
            quoteAcceptanceInFlight.value = false
        }
    }
}
