package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope

// Card content shown when saving a concept was interrupted: explains the pending concept and
// offers a button that retries the same submission (disabled while busy).
@Composable
private fun ColumnScope.pendingConceptCard(
    scope: kotlinx.coroutines.CoroutineScope,
    pendingStore: Preferences,
    pendingConcept: MutableState<String?>,
    pendingKey: String,
    api: DecaApiClient,
    token: String,
    companyId: Long,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    month: MutableState<String>,
    selectedDriverId: MutableState<Long?>,
    serviceOffset: MutableIntState,
    snapshot: MutableState<AllowanceMonthSnapshot?>,
    loadedMonth: MutableState<String?>,
    loadedDriverId: MutableState<Long?>,
    loadedOffset: MutableIntState,
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Concepto pendiente de confirmación", fontWeight = FontWeight.SemiBold)
        // The text asks the user to resend the stored concept before creating a new one, since the
        // interrupted save is still awaiting confirmation.
        Text("La conexión se interrumpió al guardar. Reintenta el mismo envío sin duplicarlo antes de crear otro concepto.")
        // The button is disabled while busy is true, so it can't be pressed again until that flag
        // clears. All pending and view state is passed to retryPendingConcept unchanged; this card
        // only triggers the retry.
        OutlinedButton(
            onClick = { retryPendingConcept(pendingConcept, scope, busy, pendingStore, pendingKey, error, notice, api, token, companyId, month, selectedDriverId, serviceOffset, snapshot, loadedMonth, loadedDriverId, loadedOffset) },
            enabled = !busy.value,
        ) {
            Text("Reintentar el último envío")
        }
    }
}
