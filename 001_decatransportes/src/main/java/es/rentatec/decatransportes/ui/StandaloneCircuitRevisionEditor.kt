package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.util.SavedVehicle
import es.rentatec.decatransportes.util.StandaloneRevisionForm
import es.rentatec.decatransportes.util.StandaloneRevisionSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Loads the revision sheet in the background, then shows a progress view, an error view with retry,
// or the editor.
@Composable
fun StandaloneCircuitRevisionRoute(
    companyId: Long,
    documentId: Long,
    sessionGeneration: Long,
    drivers: List<DriverAccess>,
    savedVehicles: List<SavedVehicle>,
    actorRole: StandaloneRevisionActorRole,
    actorMembershipId: Long,
    busy: Boolean,
    loadDetail: (Long, Long) -> JSONObject,
    onCancel: () -> Unit,
    onSubmit: (StandaloneRevisionSnapshot, StandaloneRevisionForm, String) -> Unit,
) {
    // Keyed on company, document and session, so changing any of them clears this state, including
    // the retry count.
    var snapshot by remember(companyId, documentId, sessionGeneration) {
        mutableStateOf<StandaloneRevisionSnapshot?>(null)
    }
    var loading by remember(companyId, documentId, sessionGeneration) { mutableStateOf(true) }
    var error by remember(companyId, documentId, sessionGeneration) { mutableStateOf("") }
    var retry by remember(companyId, documentId, sessionGeneration) { mutableIntStateOf(0) }
    // Lets the running load use the newest loadDetail without restarting it when only the lambda
    // changes.
    val latestLoad = rememberUpdatedState(loadDetail)

    // Any key change cancels the running load and starts a new one; retry is a key so bumping it
    // reloads.
    LaunchedEffect(companyId, documentId, sessionGeneration, retry) {
        loading = true
        error = ""
        // Cleared first so a stale sheet is never shown while reloading or after a failed retry.
        snapshot = null
        try {
            snapshot = withContext(Dispatchers.IO) {
                loadStandaloneSnapshot(companyId, documentId, latestLoad)
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that a load cancelled by a key change or by leaving the screen ends
            // quietly instead of showing up as an error.
            throw cancelled
        } catch (exception: Exception) {
            // Falls back to a generic message when the exception has none.
            error = exception.message ?: "No se pudo consultar la hoja. Inténtalo de nuevo."
        } finally {
            loading = false
        }
    }

    // Read into a local because a delegated property cannot be smart-cast to non-null.
    val current = snapshot
    when {
        loading -> Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            CircularProgressIndicator()
            Text("Comprobando la hoja vigente…")
            OutlinedButton(onClick = onCancel) { Text("Cancelar") }
        }
        current != null -> StandaloneCircuitRevisionEditor(
            current,
            drivers,
            savedVehicles,
            actorRole,
            actorMembershipId,
            busy,
            onCancel,
            onSubmit,
        )
        else -> Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(error)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = onCancel) { Text("Cancelar") }
                Button(onClick = { retry += 1 }) { Text("Reintentar") }
            }
        }
    }
}
