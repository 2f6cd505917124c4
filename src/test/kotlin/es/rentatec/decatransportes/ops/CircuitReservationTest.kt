package es.rentatec.decatransportes.ops

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.util.CircuitReservationManual
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class CircuitReservationTest {
    private fun stage(id: Long, day: Int, date: String) = PassengerService(id = id, date = date, startTime = "08:00", endTime = "20:00",
        tripGroupId = 9, tripDay = day, tripTotalDays = 2, vehiclePlate = "1234abc", driverMembershipId = 5, status = PassengerServiceStatus.CONFIRMED)
    private val stages = listOf(stage(1, 1, "2026-12-18"), stage(2, 2, "2026-12-19"))

    // V10: the editor proposes the circuit's span for each resource and saves only what stays inside it.
    @Test
    fun proposeEditAndValidate() {
        val rows = CircuitReservationManual.rows(stages, emptyList())
        assertEquals(listOf("driver" to "5", "vehicle" to "1234ABC"), rows.map { it.type to it.id })
        assertEquals("2026-12-18 08:00" to "2026-12-19 20:00", rows[1].start to rows[1].end)
        val segments = CircuitReservationManual.validate(stages, rows.map { it.copy(selected = true) })
        assertEquals(listOf("2026-12-18T08:00"), segments.filter { it.resourceType == "vehicle" }.map { it.startAt })
        assertFailsWith<IllegalArgumentException> { CircuitReservationManual.validate(stages, listOf(rows[0].copy(selected = true, start = "2026-12-17 08:00"))) }
    }
}
