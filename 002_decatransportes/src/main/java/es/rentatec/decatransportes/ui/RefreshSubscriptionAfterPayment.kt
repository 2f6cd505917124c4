/*
 * Records the outcome of a Stripe checkout on the server and then refreshes the UI state. On the
 * IO dispatcher, a success changes the subscription and a failure cancels it. The returned session
 * replaces the owned-company list, and a status message is chosen. reloadSafely then reloads the
 * data with editPreserve set. Errors show the exception text, and busy is raised for the whole
 * sequence.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.CircuitReservationView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

internal suspend fun refreshSubscriptionAfterPayment(
  success: Boolean,
  api: DecaApiClient,
  token: String,
  company: CompanyAccess,
  busy: MutableState<Boolean>,
  companies: MutableState<List<CompanyAccess>>,
  companyId: MutableState<Long>,
  message: MutableState<String?>,
  isError: MutableState<Boolean>,
  scope: CoroutineScope,
  snapshotConflict: MutableState<Boolean>,
  showSnapshotConflictDialog: MutableState<Boolean>,
  databaseReadyCompanyId: MutableLongState,
  lastSavedData: MutableState<PassengerOpsData?>,
  opsData: MutableState<PassengerOpsData?>,
  saveMutex: Mutex,
  saveState: MutableState<DecaSaveState>,
  lastSavedTime: MutableState<String>,
  databaseSaveWarningShown: MutableState<Boolean>,
  reservationView: MutableState<CircuitReservationView?>,
  reservationRetryKey: MutableIntState,
  reloadKey: MutableIntState,
) {
  busy(true)
  // runCatching sends an error from either API call to onFailure instead of letting it escape with
  // busy still set.
  runCatching {
    withContext(Dispatchers.IO) {
      val changed =
        if (success) {
          api.changeSubscription(token, company.companyId, meta = "Suscripción tras pago Stripe")
        } else {
          api.cancelSubscription(token, company.companyId, meta = "Pago Stripe cancelado")
        }
      changed.session
    }
  }.onSuccess { changed ->
    // Only companies owned by the account are listed
    companies(changed.companies.filter { it.isOwner })
    // This looks in the filtered list, so a selected company the account does not own gives null
    // and, on success, the pending-confirmation message.
    val refreshed = companies().firstOrNull { it.companyId == companyId() }
    // For example, a success with an active subscription shows the ready message, while a success
    // with the subscription inactive or not listed shows the confirming one.
    message(
      if (success && refreshed?.subscriptionActive == true) "Pago confirmado. Tu panel ya está activo."
      else if (success) "Pago recibido. Estamos confirmando la activación con Stripe."
      else "Pago cancelado. No se ha realizado ningún cargo.",
    )
    isError(false)
    reloadSafely(
      scope,
      snapshotConflict,
      showSnapshotConflictDialog,
      busy,
      message,
      isError,
      databaseReadyCompanyId,
      companyId,
      lastSavedData,
      opsData,
      saveMutex,
      api,
      token,
      saveState,
      lastSavedTime,
      databaseSaveWarningShown,
      reservationView,
      reservationRetryKey,
      reloadKey,
      editPreserve = true,
    )
  }.onFailure {
    // Falls back to a generic text when the exception carries no message.
    message(it.message ?: "No se pudo actualizar la suscripción.")
    isError(true)
  }
  busy(false)
}
