/*
 * Exercises DispatchEngine on one day with two drivers, two vehicles and two services. One service
 * is a confirmed morning run holding vehicle 1234ABC and driver 5. The other is an unassigned
 * planned run that starts the evening before and ends after midnight. The first test covers the
 * day list, the issue texts per service, the resources free in a slot and the HTML day plan. The
 * second adds a two-day circuit and checks that its coach and driver stay blocked in the gap
 * between its days.
 */
package es.rentatec.decatransportes.ops

import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.util.DispatchEngine
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DispatchDayTest {
    private val day = LocalDate.of(2026, 12, 18)
    private val drivers = listOf(DriverAccess(5, "Luis Gil", "12345678Z", "luis@example.es", true, true), DriverAccess(6, "Eva Ruiz", "", "", true, true))
    private val data = PassengerOpsData(
        services = listOf(
            PassengerService(id = 1, reference = "SV-1", date = day.toString(), startTime = "08:00", endTime = "13:00", origin = "Arucas", destination = "Teror",
                vehiclePlate = "1234ABC", driverMembershipId = 5, status = PassengerServiceStatus.CONFIRMED, passengers = 30),
            // Runs past midnight from the day before: it is still on this day's list.
            PassengerService(id = 2, reference = "SV-2", date = day.minusDays(1).toString(), startTime = "22:00", endTime = "02:00", origin = "Gáldar", destination = "<Agaete>",
                status = PassengerServiceStatus.PLANNED),
        ),
        vehicles = listOf(PassengerVehicle(1, plate = "1234ABC"), PassengerVehicle(2, plate = "9999XYZ")),
    )

    // The day's issues, the resources free in a slot, and the day plan written to Downloads.
    @Test
    fun issuesEligibleResourcesAndDayPlan() {
        // The previous day's 22:00 run is listed ahead of this day's 08:00 run.
        assertEquals(listOf(2L, 1L), DispatchEngine.forDay(data, day).map { it.id })
        val open = DispatchEngine.issues(data, drivers, data.services[1]).map { it.text }
        assertTrue("Autocar pendiente" in open && "Conductor pendiente" in open && "Viajeros por confirmar" in open, open.toString())
        // Even a confirmed service with a coach and driver assigned still gets an urgent "DeCA
        // pendiente" issue.
        assertTrue(DispatchEngine.issues(data, drivers, data.services[0]).any { it.text == "DeCA pendiente" && it.urgent })
        // Service 1 holds 1234ABC and driver 5 from 08:00 to 13:00. That leaves only 9999XYZ and
        // driver 6 free at 09:00 to 10:00.
        assertEquals(listOf("9999XYZ"), DispatchEngine.eligibleVehicles(data, day, "09:00", "10:00").map { it.plate })
        assertEquals(listOf(6L), DispatchEngine.eligibleDrivers(data, drivers, day, "09:00", "10:00").map { it.membershipId })
        // A start time that is not in HH:mm form, such as "9", yields an empty list rather than
        // every vehicle.
        assertEquals(emptyList(), DispatchEngine.eligibleVehicles(data, day, "9", "10:00"))
        val home = System.getProperty("user.home")
        val temp = Files.createTempDirectory("plan").toFile()
        // exportDay writes under user.home, so the property is pointed at a temporary directory.
        // The finally block restores it, so later tests see the real home.
        System.setProperty("user.home", temp.path)
        try {
            val html = DispatchEngine.exportDay(data, drivers, day, "Autocares Ana").readText()
            // The destination "<Agaete>" must appear HTML-escaped. The header counts 2 services,
            // so the overnight run from the day before is counted.
            assertTrue("SV-1" in html && "&lt;Agaete&gt;" in html && "18/12/2026 · 2 servicios" in html)
        } finally {
            System.setProperty("user.home", home)
            temp.deleteRecursively()
        }
    }

    // A circuit holds its coach and driver between its days too, as the issue row of a service
    // in that gap says, so neither is listed free there.
    @Test
    fun circuitHoldsItsResourcesBetweenItsDays() {
        val stage = PassengerService(id = 10, date = "2026-12-22", startTime = "08:00", endTime = "19:00", origin = "Arucas", destination = "Mogán",
            vehiclePlate = "9999XYZ", driverMembershipId = 6, status = PassengerServiceStatus.CONFIRMED, tripGroupId = 9, tripName = "Ruta Norte", tripDay = 1, tripTotalDays = 2)
        // The second stage, id 11, runs on the next day. The circuit therefore spans day 1 at
        // 08:00 to day 2 at 19:00, and 22:30 on day 1 lies in the gap between the stages.
        val circuit = data.copy(services = data.services + stage + stage.copy(id = 11, date = "2026-12-23", tripDay = 2))
        val night = LocalDate.of(2026, 12, 22)
        // 9999XYZ and driver 6 belong to the circuit, so only 1234ABC and driver 5 remain free.
        // Their own service is on another day.
        assertEquals(listOf("1234ABC"), DispatchEngine.eligibleVehicles(circuit, night, "22:30", "23:30").map { it.plate })
        assertEquals(listOf(5L), DispatchEngine.eligibleDrivers(circuit, drivers, night, "22:30", "23:30").map { it.membershipId })
        // The copy drops tripGroupId and tripTotalDays to 0, so it is not part of the circuit. It
        // keeps driver 6 and 9999XYZ, which is why it is reported as clashing with the circuit.
        val row = DispatchEngine.issues(circuit, drivers, stage.copy(id = 20, startTime = "22:30", endTime = "23:30", tripGroupId = 0, tripTotalDays = 0)).map { it.text }
        assertTrue(row.any { it.startsWith("Circuito Ruta Norte:") } && "Conductor ocupado en el circuito Ruta Norte, del 22/12/2026 08:00 al 23/12/2026 19:00" in row, row.toString())
    }
}
