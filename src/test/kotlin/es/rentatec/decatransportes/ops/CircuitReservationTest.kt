/*
 * Checks the circuit reservation first as pure logic in CircuitReservationManual and then as a
 * round trip through DecaApiClient against StubServer. rows proposes one editable row per
 * resource, spanning all of the circuit's stages. validate turns the selected rows into segments
 * and refuses any time outside that span. The API test saves those segments against a detail it
 * read first, and the detail carries the revision the server checks, as the final 409 shows. Both
 * tests share the two-day circuit of trip group 9 built from stage.
 */
package es.rentatec.decatransportes.ops

import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.util.CircuitReservationManual
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class CircuitReservationTest {
    /**
     * Every stage runs 08:00 to 20:00 in trip group 9. Two stages on consecutive days therefore
     * give a circuit span from the first day at 08:00 to the second day at 20:00.
     */
    private fun stage(id: Long, day: Int, date: String) = PassengerService(id = id, date = date, startTime = "08:00", endTime = "20:00",
        tripGroupId = 9, tripDay = day, tripTotalDays = 2, vehiclePlate = "1234abc", driverMembershipId = 5, status = PassengerServiceStatus.CONFIRMED)
    private val stages = listOf(stage(1, 1, "2026-12-18"), stage(2, 2, "2026-12-19"))

    // The editor proposes the circuit's span for each resource and saves only what stays inside it.
    @Test
    fun proposeEditAndValidate() {
        val rows = CircuitReservationManual.rows(stages, emptyList())
        // The driver row comes before the vehicle row, and the plate is upper-cased, so "1234abc"
        // comes back as "1234ABC".
        assertEquals(listOf("driver" to "5", "vehicle" to "1234ABC"), rows.map { it.type to it.id })
        assertEquals("2026-12-18 08:00" to "2026-12-19 20:00", rows[1].start to rows[1].end)
        val segments = CircuitReservationManual.validate(stages, rows.map { it.copy(selected = true) })
        // A single vehicle segment starting at the first stage's start shows that the two days
        // become one continuous hold. Its start uses the ISO "T" form, while the row uses a space.
        assertEquals(listOf("2026-12-18T08:00"), segments.filter { it.resourceType == "vehicle" }.map { it.startAt })
        // A start one day before the first stage falls outside the circuit's span, so validate
        // throws.
        assertFailsWith<IllegalArgumentException> { CircuitReservationManual.validate(stages, listOf(rows[0].copy(selected = true, start = "2026-12-17 08:00"))) }
    }

    // The reservation is read and saved through circuit_reservations.php against the
    // circuit's revision, and the occupancy pages of circuit_occupancy.php then hold it.
    @Test
    fun saveAndReadOccupancy() {
        StubServer.start()
        val api = DecaApiClient()
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", "b" + Random.nextInt(10_000_000, 99_999_999),
            "circ${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        val company = session.companies.single()
        val token = session.token!!
        StubServer.markPaid("deca", company.companyId)
        val driver = company.membershipId
        // The fixed driver 5 is replaced by the registered company's own membership id, so the
        // stages name a driver of this company.
        val circuit = stages.map { it.copy(driverMembershipId = driver) }
        api.saveDesktopOps(token, company.companyId, PassengerOpsData(services = circuit))
        val detail = api.circuitReservation(token, company.companyId, 9)
        // Group 9 has no reservation until the first save.
        assertEquals(null, detail.reservation)
        val segments = CircuitReservationManual.validate(circuit, CircuitReservationManual.rows(circuit, emptyList()).map { it.copy(selected = true) })
        // detail is reused unchanged in the second save below, which is what makes that save
        // stale.
        val saved = api.saveCircuitReservation(token, detail, segments)
        assertEquals(segments, saved.reservation?.segments)
        assertEquals(listOf(9L), api.circuitReservations(token, company.companyId).records.map { it.groupId })
        // A save on a stale reservation revision is refused.
        assertEquals(409, assertFailsWith<DecaApiException> { api.saveCircuitReservation(token, detail, segments) }.status)
    }
}
