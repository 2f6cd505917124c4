/*
 * Drives the incident helpers used by the UI against StubServer. The helpers are saveIncident,
 * syncRemoteIncidents and removeIncident. Plain Compose mutableStateOf holders take the place of
 * the screen's state, and each helper reports through those holders: ops, busy, message, error and
 * retry. The first test runs inside runBlocking so the helpers have a coroutine scope. It follows
 * one incident through create, refused edit, resolve, resync from an empty local list, and delete.
 * The second test only checks that the alarm call returns.
 */
package es.rentatec.decatransportes.ops

import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.IncidentSeverity
import es.rentatec.decatransportes.model.IncidentStatus
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.ui.removeIncident
import es.rentatec.decatransportes.ui.saveIncident
import es.rentatec.decatransportes.ui.syncRemoteIncidents
import es.rentatec.decatransportes.util.DesktopIncidentAlarm
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class IncidentsTest {
    // An incident is saved to incidents.php, comes back through the sync, is updated and deleted.
    @Test
    fun saveSyncUpdateDelete() = runBlocking {
        StubServer.start()
        val api = DecaApiClient()
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", "b" + Random.nextInt(10_000_000, 99_999_999),
            "ops${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        val company = session.companies.single()
        val token = session.token!!
        StubServer.markPaid("deca", company.companyId)
        val ops = mutableStateOf(PassengerOpsData())
        val busy = mutableStateOf(false)
        val message = mutableStateOf("")
        val error = mutableStateOf(false)
        val retry = mutableStateOf<PassengerIncident?>(null)
        val drivers = mutableStateOf(emptyList<DriverAccess>())
        // A new incident goes in with id 0. After the save, the local copy carries the server id
        // and a local id equal to its negative.
        saveIncident(PassengerIncident(id = 0, title = "Rueda pinchada", severity = IncidentSeverity.HIGH, cost = 80.0),
            busy, ops, drivers, api, token, company, message, error, retry)
        val saved = ops.value.incidents.single()
        assertTrue(saved.serverId > 0 && saved.id == -saved.serverId, message.value)
        // A save the server refuses keeps the edited incident for the editor to reopen.
        saveIncident(saved.copy(title = " "), busy, ops, drivers, api, token, company, message, error, retry)
        assertTrue(error.value)
        assertEquals(" ", retry.value?.title)
        saveIncident(saved.copy(status = IncidentStatus.RESOLVED, resolution = "Cambiada"), busy, ops, drivers, api, token, company, message, error, retry)
        // Clearing the local data makes the next sync rebuild the incident list from the server
        // alone. It therefore shows whether the resolved status and resolution were stored there.
        ops.value = PassengerOpsData()
        // Incidents made at the desk don't ring the alarm.
        assertEquals(emptyList(), syncRemoteIncidents(api, token, company, ops))
        assertEquals(IncidentStatus.RESOLVED to "Cambiada", ops.value.incidents.single().let { it.status to it.resolution })
        // removeIncident takes the incident and its local id separately.
        removeIncident(busy, api, token, company, saved, saved.id, ops, message, error)
        assertEquals(emptyList(), ops.value.incidents)
        // The server's list is empty too, so the delete reached the server and not only the local
        // state.
        assertEquals(emptyList(), api.incidents(token, company.companyId))
    }

    // Without an audio device (CI, a server) the alarm falls back to beeps and returns.
    @Test
    fun alarmWithoutAudioDeviceReturns() {
        DesktopIncidentAlarm.sound(0)
    }
}
