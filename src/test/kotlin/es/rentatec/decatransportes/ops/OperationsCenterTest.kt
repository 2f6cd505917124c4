package es.rentatec.decatransportes.ops

import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.IncidentSeverity
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.ui.operationsAlerts
import es.rentatec.decatransportes.util.OperationsHubEngine
import es.rentatec.decatransportes.util.WorkspaceEntity
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals

class OperationsCenterTest {
    private val today = LocalDate.of(2026, 12, 18)
    private val data = PassengerOpsData(
        services = listOf(PassengerService(id = 7, reference = "SV-7", date = today.toString(), startTime = "08:00", endTime = "12:00",
            origin = "Arucas", destination = "Teror", clientName = "Colegio Norte", status = PassengerServiceStatus.CONFIRMED, passengers = 20)),
        clients = listOf(PassengerClient(id = 3, name = "Colegio Ñandú")),
        incidents = listOf(PassengerIncident(id = 4, date = today.toString(), title = "Luna rota", severity = IncidentSeverity.LOW)),
    )

    // Today's alerts point at the screen that resolves them, the critical ones first.
    @Test
    fun alertsOfTheDay() {
        val alerts = operationsAlerts(data, emptyList<DriverAccess>(), emptyList(), today)
        assertEquals(listOf("critical" to "dispatch", "warning" to "incidents"), alerts.map { it.level to it.target })
    }

    // Ctrl+K finds records by several words, without accents, titles that start with it first.
    @Test
    fun searchAcrossRecords() {
        assertEquals(listOf(WorkspaceEntity.CLIENT to 3L), OperationsHubEngine.search(data, emptyList(), emptyList(), "nandu colegio").map { it.entity to it.id })
        // The client whose name starts with the query comes before the service that only mentions it.
        assertEquals(listOf(WorkspaceEntity.CLIENT, WorkspaceEntity.SERVICE), OperationsHubEngine.search(data, emptyList(), emptyList(), "colegio").map { it.entity })
        assertEquals(emptyList(), OperationsHubEngine.search(data, emptyList(), emptyList(), "  "))
    }

    // The hub's agenda holds the day's services, night runs from the day before included, and
    // the priorities put urgent items first.
    @Test
    fun agendaAndPriorities() {
        val night = PassengerService(id = 8, date = today.minusDays(1).toString(), startTime = "23:00", endTime = "01:30", status = PassengerServiceStatus.PLANNED, passengers = 5)
        val withNight = data.copy(services = data.services + night)
        assertEquals(listOf(8L, 7L), OperationsHubEngine.agenda(withNight, today).map { it.id })
        val priorities = OperationsHubEngine.priorities(withNight, emptyList(), emptyList(), today, today)
        assertEquals(listOf(7L to true, 8L to false), priorities.take(2).map { it.result.id to it.urgent })
        assertEquals(WorkspaceEntity.INCIDENT, priorities.last().result.entity)
    }
}
