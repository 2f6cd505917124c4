package es.rentatec.decatransportes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.RemoteIncident
import es.rentatec.decatransportes.util.PassengerOpsStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** How often the workspace asks incidents.php for what drivers have reported. */
private const val incidentPollMillis = 60_000L

/**
 * The incidents of the server, merged into the company's data; a driver's incident newer than the
 * last one this computer rang for sounds the desktop alarm once.
 */
internal fun syncRemoteIncidents(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
): List<RemoteIncident> {
    val remote = loadRemoteIncidents(api, token, company)
    opsData.value = PassengerOpsStore.mergeRemoteIncidents(company.companyId, opsData.value, remote, true)
    val last = loadLastNotifiedId(company)
    val fresh = remote.filter { it.id > last && it.source.equals("mobile", true) && !it.status.equals("resolved", true) }
    fresh.maxByOrNull { it.id }?.let { newest ->
        notifyDesktopIncident(fresh.any { it.severity.equals("critical", true) }, company, newest)
    }
    return fresh
}

/** Keeps the incidents in step with the server while the company's data is loaded. */
@Composable
internal fun IncidentSyncEffect(
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    opsData: MutableState<PassengerOpsData>,
    databaseReadyCompanyId: MutableLongState,
    syncKey: Int,
) {
    LaunchedEffect(token, company.companyId, databaseReadyCompanyId.longValue, syncKey) {
        if (databaseReadyCompanyId.longValue != company.companyId) return@LaunchedEffect
        while (true) {
            try {
                withContext(Dispatchers.IO) { syncRemoteIncidents(api, token, company, opsData) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // The next round tries again; the local list stays as it is.
            }
            delay(incidentPollMillis)
        }
    }
}
