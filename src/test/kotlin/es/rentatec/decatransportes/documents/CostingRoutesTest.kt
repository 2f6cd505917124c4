/*
 * Exercises the circuit-costing helpers: importing an itinerary file into circuit stages,
 * measuring leg and return distances through the routing host, summing km into the costing values
 * map, and pricing from that map. calculateCostingRoutes writes its results into Compose state
 * lists and maps. syncKmFromLegs fills the same string-keyed map that costingTotals later prices,
 * so the data flows from legs to km totals to price.
 */
package es.rentatec.decatransportes.documents

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.ui.DayCloseUi
import es.rentatec.decatransportes.ui.LegUi
import es.rentatec.decatransportes.ui.calculateCostingRoutes
import es.rentatec.decatransportes.ui.costingTotals
import es.rentatec.decatransportes.ui.itineraryCircuitStages
import es.rentatec.decatransportes.ui.number
import es.rentatec.decatransportes.ui.syncKmFromLegs
import es.rentatec.decatransportes.util.CircuitItineraryImport
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class CostingRoutesTest {
    // An itinerary file becomes a new circuit's stages, one a day, with the editor's client and
    // price; a file of another type is refused.
    @Test
    fun importedItineraryBecomesCircuitStages() {
        // Three legs over two days, with the first day holding two of them.
        val imported = CircuitItineraryImport.parse(
            """{"type":"rentatec-circuit-itinerary","version":1,"name":"Ruta del norte","start_date":"2026-12-20",
            "end_date":"2026-12-21","driver_notes":"Llevar agua","legs":[
            {"date":"2026-12-20","start_time":"09:00","end_time":"11:00","origin":"Arucas","destination":"Teror"},
            {"date":"2026-12-20","start_time":"12:00","end_time":"14:00","origin":"Teror","destination":"Gáldar"},
            {"date":"2026-12-21","start_time":"09:00","end_time":"13:00","origin":"Gáldar","destination":"Mogán"}]}"""
        )
        val base = PassengerService(id = 0L, status = PassengerServiceStatus.CONFIRMED, clientName = "Club", salePrice = 300.0)
        // 100 is the trip group. Stage ids follow it from 101, one per day, and each stage keeps
        // 100 as its tripGroupId.
        val stages = itineraryCircuitStages(base, imported, 100L)
        assertEquals(listOf(101L, 102L), stages.map { it.id })
        // Each day's stage runs from its first leg's origin to its last leg's destination, so the
        // first day joins Arucas to Gáldar through Teror.
        assertEquals(listOf("Arucas" to "Gáldar", "Gáldar" to "Mogán"), stages.map { it.origin to it.destination })
        // The base's CONFIRMED status is not carried over: every stage is PLANNED and is named
        // after the file.
        assertEquals(setOf("Ruta del norte" to PassengerServiceStatus.PLANNED), stages.map { it.tripName to it.status }.toSet())
        // The base's sale price is shared among the stages, so their sum is still the whole 300.
        assertEquals(300.0, stages.sumOf { it.salePrice })
        assertTrue(stages.all { "Llevar agua" in it.notes && it.clientName == "Club" && it.tripGroupId == 100L })
        val refused = assertFailsWith<IllegalArgumentException> { CircuitItineraryImport.parse("""{"type":"other","version":1}""") }
        assertEquals("El archivo no es un itinerario de circuito RentaTec.", refused.message)
    }

    // A day's legs follow their hours, also one-digit ones: 9:00 comes before 12:00.
    @Test
    fun importedDayFollowsOneDigitHours() {
        // Legs are listed out of order, in both days and hours.
        val imported = CircuitItineraryImport.parse(
            """{"type":"rentatec-circuit-itinerary","version":1,"name":"Ruta","start_date":"2026-12-20","end_date":"2026-12-21","legs":[
            {"date":"2026-12-21","start_time":"9:00","end_time":"13:00","origin":"Gáldar","destination":"Mogán"},
            {"date":"2026-12-20","start_time":"12:00","end_time":"14:00","origin":"Teror","destination":"Gáldar"},
            {"date":"2026-12-20","start_time":"9:00","end_time":"11:00","origin":"Arucas","destination":"Teror"}]}"""
        )
        val stage = itineraryCircuitStages(PassengerService(id = 0L, clientName = "Club"), imported, 100L).first()
        // The first day's stage starts with the earlier leg, and its one-digit start time comes
        // back padded to two digits. A plain text sort would have put 12:00 before 9:00.
        assertEquals(listOf("Arucas", "Gáldar", "09:00", "14:00"), listOf(stage.origin, stage.destination, stage.startTime, stage.endTime))
    }

    // The km of a circuit's legs and returns come from the routing host (the stand-in measures
    // the coordinates sent); a stay fills the next day's origin and base; a place not found marks
    // its leg and the run.
    @Test
    fun costingRoutesTakeKmFromTheRoutingHost() = runBlocking {
        StubServer.start()
        // The routing call reads its key from this system property.
        System.setProperty("rentatec.stadiaApiKey", "stand-in")
        val legs = mutableStateListOf(
            LegUi(1, "2026-12-20", origin = "28.1, -15.4", destination = "28.0, -15.4"),
            LegUi(2, "2026-12-21", destination = "28.0, -15.5"),
        )
        // A stay closes the first day, so the second leg, which has no origin, starts where the
        // first leg ended. The second day returns empty to the base passed below.
        val closures = mutableStateMapOf("2026-12-20" to DayCloseUi("stay"), "2026-12-21" to DayCloseUi("return_empty"))
        val values = mutableStateMapOf<String, String>()
        val message = mutableStateOf("")
        val error = mutableStateOf("")
        calculateCostingRoutes(legs, closures, mutableStateOf("28.9, -13.6"), values, message, error, mutableStateOf(true))
        // The origin of the second leg was filled in from the first leg's destination.
        assertEquals("28.0, -15.4", legs[1].origin)
        // Each leg keeps the km the routing host returned for it.
        assertEquals(listOf(14.455, 12.763), legs.map { it.km })
        // Loaded km is the two legs: 14.455 + 12.763 = 27.218, stored as 27.2. The empty return
        // gives 12.8, and the message's 40.0 is their sum over three effective routes.
        assertEquals("27.2" to "12.8", values["km"] to values["empty"])
        assertEquals("Circuito calculado · 3 trayectos efectivos · 40.0 km totales" to "", message.value to error.value)

        // A destination that cannot be found as a place.
        val lost = mutableStateListOf(LegUi(1, "2026-12-20", origin = "28.1, -15.4", destination = "--"))
        calculateCostingRoutes(lost, mutableStateMapOf("2026-12-20" to DayCloseUi("finish")), mutableStateOf(""), values, message, error, mutableStateOf(true))
        // The unresolved leg carries its own error, and the run-level error counts the routes that
        // failed.
        assertEquals("No se ha encontrado la dirección: --", lost[0].error)
        assertEquals("1 ruta(s) no se han podido calcular. Revisa destinos y bases/hotel.", error.value)
        // With no route calculated, the same values map is overwritten to zero km instead of
        // keeping the earlier 27.2.
        assertEquals("0.0", values["km"])
    }

    // Loaded legs and loaded returns against empty legs and empty returns; routes not calculated
    // and days outside the legs add nothing.
    @Test
    fun kmTotalsFollowLegsAndReturns() {
        // Only calculated legs count: loaded ones go to km and unloaded ones go to empty.
        val legs = listOf(
            LegUi(1, "2026-12-20", origin = "Arucas", destination = "Teror", km = 12.5, calculated = true),
            LegUi(2, "2026-12-20", origin = "Teror", destination = "Gáldar", loaded = false, km = 30.0, calculated = true),
            LegUi(3, "2026-12-21", origin = "Gáldar", destination = "Mogán", km = 80.0, calculated = false),
        )
        // Returns add to km when loaded and to empty when empty. The third day has no leg, so it
        // adds nothing.
        val closures = mapOf(
            "2026-12-20" to DayCloseUi("return_empty", km = 25.25, calculated = true),
            "2026-12-21" to DayCloseUi("return_loaded", km = 40.0, calculated = true),
            "2026-12-25" to DayCloseUi("return_loaded", km = 99.0, calculated = true),
        )
        val values = mutableMapOf<String, String>()
        syncKmFromLegs(legs, closures, values)
        // km = 12.5 (loaded leg) + 40.0 (loaded return). The 80 km leg is not calculated and is
        // left out.
        assertEquals(52.5, number(values, "km"))
        // empty = 30.0 (unloaded leg) + 25.25 (empty return) = 55.25, read back rounded to one
        // decimal.
        assertEquals(55.3, number(values, "empty"))
        // number trims spaces and reads a comma as the decimal point.
        assertEquals(3.5, number(mapOf("km" to " 3,5 "), "km"))
    }

    // The Presupuestador's price: the margin is taken on the sale (800 € at 20 % sell for 1.000 €);
    // a margin of 100 % gives no price.
    @Test
    fun costingPriceTakesTheMarginOnTheSale() {
        val values = mapOf("km" to "100", "empty" to "20", "consumption" to "30", "fuel_price" to "1,5", "vehicle" to "500",
            "staff" to "200", "tolls" to "30", "parking" to "16", "margin" to "20")
        val totals = costingTotals(values)
        // fuel = (100 + 20) km × 30 per 100 km × 1.5 = 54. cost = 54 + 500 + 200 + 30 + 16 = 800.
        // price = 800 / (1 − 0.20) = 1000.
        assertEquals(Triple(54.0, 800.0, 1000.0), Triple(totals.fuel, totals.cost, totals.price))
        // At a 100 % margin the divisor 1 − 1 is zero, so price is null instead of a number.
        assertNull(costingTotals(values + ("margin" to "100")).price)
    }
}
