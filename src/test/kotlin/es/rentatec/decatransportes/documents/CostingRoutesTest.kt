package es.rentatec.decatransportes.documents

import es.rentatec.decatransportes.ui.DayCloseUi
import es.rentatec.decatransportes.ui.LegUi
import es.rentatec.decatransportes.ui.number
import es.rentatec.decatransportes.ui.syncKmFromLegs
import kotlin.test.Test
import kotlin.test.assertEquals

class CostingRoutesTest {
    // D5: route km of a circuit: loaded legs and loaded returns against empty legs and empty
    // returns; routes not calculated and days outside the legs add nothing.
    @Test
    fun kmTotalsFollowLegsAndReturns() {
        val legs = listOf(
            LegUi(1, "2026-12-20", origin = "Arucas", destination = "Teror", km = 12.5, calculated = true),
            LegUi(2, "2026-12-20", origin = "Teror", destination = "Gáldar", loaded = false, km = 30.0, calculated = true),
            LegUi(3, "2026-12-21", origin = "Gáldar", destination = "Mogán", km = 80.0, calculated = false),
        )
        val closures = mapOf(
            "2026-12-20" to DayCloseUi("return_empty", km = 25.25, calculated = true),
            "2026-12-21" to DayCloseUi("return_loaded", km = 40.0, calculated = true),
            "2026-12-25" to DayCloseUi("return_loaded", km = 99.0, calculated = true),
        )
        val values = mutableMapOf<String, String>()
        syncKmFromLegs(legs, closures, values)
        assertEquals(52.5, number(values, "km"))
        assertEquals(55.3, number(values, "empty"))
        assertEquals(3.5, number(mapOf("km" to " 3,5 "), "km"))
    }
}
