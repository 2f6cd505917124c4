/*
 * Tests PassengerOpsStore, the operations data for passenger services. bootstrap merges saved
 * contractors and server data into date-ordered services. Automatic references number on from
 * those already present. Conflict checks compare coach and driver, including services that cross
 * midnight. There are also checks for a seventh planning day, for missing DeCA fields and for
 * DeCA-relevant changes, and a monthly CSV export written into the user's Downloads folder.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PassengerOpsStoreTest {
    /**
     * Every service gets the same reference prefix, to which automatic numbering appends a number.
     */
    private fun service(id: Long, date: String, start: String, end: String, plate: String = "", driver: Long = 0L) =
        PassengerService(id = id, reference = "SV-2025-", date = date, startTime = start, endTime = end, vehiclePlate = plate, driverMembershipId = driver)

    @Test
    fun bootstrapAndUpsertKeepOrderAndNumberReferences() {
        // The server list arrives out of date order.
        val server = PassengerOpsData(services = listOf(service(5, "2025-03-02", "09:00", "10:00"), service(3, "2025-03-01", "10:00", "11:00")), lastId = 4)
        var data = PassengerOpsStore.bootstrap(1L, listOf(SavedContractor("Colegio Sol", "B123")), emptyList(), emptyList(), server)
        // bootstrap sorts by date: service 3 is a day earlier than service 5.
        assertEquals(listOf(3L, 5L), data.services.map { it.id })
        // Saved contractors become clients.
        assertEquals(listOf("Colegio Sol"), data.clients.map { it.name })
        val first = PassengerOpsStore.assignAutomaticReference(data, service(data.nextId(), "2025-03-01", "08:00", "09:00"))
        // The first automatic number is formatted with four digits: 0001.
        assertEquals("SV-2025-0001", first.reference)
        data = PassengerOpsStore.upsertService(1L, data, first)
        // The new service shares service 3's date but starts at 08:00 instead of 10:00, so upsert
        // places it first.
        assertEquals(first.id, data.services.first().id)
        // With one numbered reference present, the next is 0002.
        assertEquals("SV-2025-0002", PassengerOpsStore.assignAutomaticReference(data, service(99, "2025-03-04", "08:00", "09:00")).reference)
        assertEquals(listOf(3L, 5L), PassengerOpsStore.deleteService(1L, data, first.id).services.map { it.id })
    }

    @Test
    fun conflictsFollowCoachDriverAndMidnight() {
        // A service running from 22:00 to 02:00 continues into the next day.
        val night = service(1, "2025-03-01", "22:00", "02:00", plate = "1234ABC", driver = 7)
        val data = PassengerOpsData(services = listOf(night, service(2, "2025-03-02", "01:00", "03:00", plate = "9999ZZZ", driver = 8)))
        // The probe runs 01:30–04:00 on the next day. Its plate is in lower case and its driver is
        // service 2's.
        val probe = service(-1, "2025-03-02", "01:30", "04:00", plate = "1234abc", driver = 8)
        // The vehicle clash with the night service is found despite the plate's case, and the
        // driver clash with service 2, which runs 01:00–03:00. They come back in that order.
        assertEquals(listOf("vehicle" to 1L, "driver" to 2L), PassengerOpsStore.conflicts(data, probe).map { it.type to it.otherServiceId })
        // A quote takes part in no conflict.
        assertTrue(PassengerOpsStore.conflicts(data, probe.copy(status = PassengerServiceStatus.QUOTE)).isEmpty())
        // Starting at 03:00 only touches service 2's end, which is not an overlap. The empty plate
        // skips the vehicle check.
        assertTrue(PassengerOpsStore.conflicts(data, probe.copy(startTime = "03:00", vehiclePlate = "")).isEmpty())
    }

    @Test
    fun seventhDayAndDecaChecks() {
        // Six consecutive days for driver 7.
        val week = (0L..5L).map { service(it + 1, LocalDate.of(2025, 3, 1).plusDays(it).toString(), "08:00", "09:00", driver = 7) }
        val data = PassengerOpsData(services = week)
        // A service on the next consecutive day is the seventh planning day and is refused with
        // the driver's number.
        assertTrue(PassengerOpsStore.seventhPlanningDayError(data, service(20, "2025-03-07", "08:00", "09:00", driver = 7))!!.contains("Conductor #7"))
        // The day after that leaves a gap, so it is accepted.
        assertNull(PassengerOpsStore.seventhPlanningDayError(data, service(20, "2025-03-08", "08:00", "09:00", driver = 7)))
        val missing = PassengerOpsStore.decaMissingFields(service(1, "2025-03-01", "08:00", "09:00").copy(teamDriving = true), null)
        // With teamDriving set, the second driver joins the missing fields. The list keeps this
        // fixed order.
        assertEquals(listOf("matrícula", "cliente", "NIF/CIF del cliente", "origen", "destino", "conductor", "segundo conductor"), missing)
        val before = week[0]
        // A notes change is not relevant to the DeCA; a plate change is.
        assertTrue(!PassengerOpsStore.decaRelevantChanged(before, before.copy(notes = "x")))
        assertTrue(PassengerOpsStore.decaRelevantChanged(before, before.copy(vehiclePlate = "1111BBB")))
        assertEquals("Modificación de vehículo.", PassengerOpsStore.decaModificationReason(before, before.copy(vehiclePlate = "1111BBB")))
    }

    @Test
    fun exportServicesCsvWritesTheMonth() {
        // user.home is redirected so the export lands in a temporary Downloads folder.
        val home = System.getProperty("user.home")
        val dir = kotlin.io.path.createTempDirectory().toFile()
        System.setProperty("user.home", dir.path)
        try {
            val data = PassengerOpsData(services = listOf(
                service(1, "2025-03-09", "08:00", "09:00").copy(salePrice = 100.0, clientName = "Sol; SL"),
                service(2, "2025-04-01", "08:00", "09:00")
            ))
            // Service 1's approved cost of 2550 appears in the CSV as "25,50". Its margin is
            // 100.00 − 25.50 = 74.50, written "74,50".
            val file = PassengerOpsStore.exportServicesCsv(data, YearMonth.of(2025, 3), AllowanceReportCosts(1L, mapOf(1L to ApprovedAllowanceCost(2550, 1)), 0, 0, ""))
            assertEquals(File(dir, "Downloads/Servicios-2025-03.csv"), file)
            val lines = file.readText().trim().lines()
            // The header plus the March service. The April one is left out.
            assertEquals(2, lines.size)
            // Fields are quoted and use a decimal comma, so a client name containing ";" stays one
            // field.
            assertTrue(lines[1].contains("\"Sol; SL\"") && lines[1].contains("\"25,50\"") && lines[1].contains("\"74,50\""))
        } finally {
            // The real home and the temporary folder are handled in finally, so a failed assertion
            // does not leave the property changed.
            System.setProperty("user.home", home)
            dir.deleteRecursively()
        }
    }
}
