package es.rentatec.decatransportes.services

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.ui.newCircuitStages
import kotlin.test.Test
import kotlin.test.assertEquals

// A new circuit chosen as «Confirmado» keeps all its stages, unconfirmed until the circuit is
// confirmed as a whole; the price is shared out by day, the last day taking the cents left over.
class NewCircuitStagesTest {
    @Test
    fun confirmedNewCircuitKeepsEveryStageUnconfirmed() {
        val base = PassengerService(id = 0L, status = PassengerServiceStatus.CONFIRMED, date = "2026-12-30", salePrice = 100.0)
        val stages = newCircuitStages(base, 3, 10L)
        assertEquals(listOf(11L, 12L, 13L), stages.map { it.id })
        assertEquals(listOf("2026-12-30", "2026-12-31", "2027-01-01"), stages.map { it.date })
        assertEquals(listOf(33.33, 33.33, 33.34), stages.map { it.salePrice })
        assertEquals(setOf(PassengerServiceStatus.PLANNED), stages.map { it.status }.toSet())
        assertEquals(setOf(10L), stages.map { it.tripGroupId }.toSet())
    }
}
