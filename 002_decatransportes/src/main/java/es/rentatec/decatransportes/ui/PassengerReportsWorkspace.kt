/*
 * Fetches approved allowance costs for one company off the main thread and passes them, with
 * loading and error state, to the reports dashboard. Keying on company and token discards earlier
 * state, and the effect reruns when either changes or when retry bumps the refresh counter.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.util.AllowanceReportCosts

import java.time.YearMonth
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PassengerReportsWorkspace(
    api: DecaApiClient,
    token: String,
    companyId: Long,
    data: PassengerOpsData,
    onExport: (YearMonth, AllowanceReportCosts) -> Unit
) {
    // Fresh state for each company and session.
    key(companyId, token) {
        var costs by remember { mutableStateOf<AllowanceReportCosts?>(null) }
        var loading by remember { mutableStateOf(true) }
        var error by remember { mutableStateOf("") }
        var refresh by remember { mutableIntStateOf(0) }

        // Clears old results first, so stale costs never show beside a new error or load.
        LaunchedEffect(companyId, token, refresh) {
            costs = null
            loading = true
            error = ""
            try {
                costs = withContext(Dispatchers.IO) { api.allowanceCosts(token, companyId) }
            } catch (e: CancellationException) {
                // Rethrown so that leaving composition or a key change cancels the load instead of
                // showing the error.
                throw e
            } catch (_: Exception) {
                error = "No se han podido comprobar las dietas aprobadas. Actualiza para completar el margen. La exportación de la vista indicará los importes que siguen sin comprobar."
            } finally {
                // Runs on success, failure and cancellation alike.
                loading = false
            }
        }

        // Retry is ignored while a load is running, and export does nothing until costs have
        // loaded.
        PassengerReportsDashboard(
            data = data,
            costs = costs,
            loading = loading,
            error = error,
            onRetry = { if (!loading) refresh++ },
            onExportMonth = { month ->
                costs?.let { onExport(month, it) }
            }
        )
    }
}
