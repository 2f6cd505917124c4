/*
 * Prices a coach service before it exists and turns the figures into a quote. All form values live
 * in one state map keyed by strings such as "km" or "margin", so costingTotals, costingService and
 * the screen read the same keys. The totals are recomputed from that map on every recomposition
 * and shown live. Kilometres are either typed or filled in by calculate, which runs the route
 * lookup in a coroutine and writes the result back under "km". «Crear ficha» hands a single trip
 * to the services screen as a seed to edit, while a circuit is split into stages and each stage is
 * saved.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the Presupuestador works out: the fuel for the km, the cost, and the price for the margin (null when the margin is 100 % or more). */
internal data class CostingTotals(val fuel: Double, val cost: Double, val price: Double?)

/**
 * Rounds half up to whole cents: 12.3456 becomes 1234.56, rounds to 1235 and returns 12.35.
 */
private fun cents(value: Double) = Math.round(value * 100) / 100.0

/**
 * Empty fields count as zero. The fuel is (km with passengers + empty km) × litres per 100 km / 100
 * × price per litre; the margin is taken on the sale, so 800 € of cost at 20 % sells for 1.000 €.
 */
internal fun costingTotals(values: Map<String, String>): CostingTotals {
    // Worked example: 200 km with passengers and 40 empty at 25 l/100 km need 60 l, which at 1.5
    // €/l cost 90.00 €. The fuel is rounded to cents before it joins the cost.
    val fuel = cents((number(values, "km") + number(values, "empty")) * number(values, "consumption") / 100 * number(values, "fuel_price"))
    // The five other costs are added as typed; with vehicle 300, staff 180 and tolls 30, the
    // example's cost reaches 600 €.
    val cost = fuel + listOf("vehicle", "staff", "tolls", "parking", "extras").sumOf { number(values, it) }
    val margin = number(values, "margin")
    // A margin on the sale divides the cost rather than multiplying it: 600 € at 25 % gives 600 /
    // 0.75 = 800 €. At 100 % the divisor would be zero, and above 100 % it would be negative, so
    // the price is null; the screen then shows a message and createCard refuses to build the card.
    return CostingTotals(fuel, cents(cost), if (margin < 100.0) cents(cost / (1 - margin / 100)) else null)
}

/** The quote card («Crear ficha») that the form fills: a service in Presupuesto with the km, costs and target price. */
internal fun costingService(values: Map<String, String>, origin: String, destination: String, totals: CostingTotals) = PassengerService(
    id = 0L,
    status = PassengerServiceStatus.QUOTE,
    date = values["date"].orEmpty().trim().ifBlank { LocalDate.now().toString() },
    clientName = values["client"].orEmpty().trim(),
    origin = origin.trim(),
    destination = destination.trim(),
    estimatedKm = number(values, "km") + number(values, "empty"),
    fuelCost = totals.fuel,
    driverCost = number(values, "staff"),
    tollCost = number(values, "tolls"),
    parkingCost = number(values, "parking"),
    otherCost = cents(number(values, "vehicle") + number(values, "extras")),
    salePrice = totals.price ?: 0.0,
)

/**
 * The «Presupuestador» (workspace key "costing"): client, route and date, the km with passengers
 * and empty (typed, from the route of the trip, routeFromForm, or from a circuit's legs and
 * returns, calculateCostingRoutes), the costs and the margin; «Crear ficha» opens the quote in the
 * service editor, or stores a circuit's stages as a quote.
 */
@Composable
internal fun CostingScreen(ctx: ServicesContext) {
    // The form's single state map starts with today's ISO date and a 20 % margin; every other key
    // is absent until typed, and the totals treat it like an empty field.
    val values = remember { mutableStateMapOf("date" to LocalDate.now().toString(), "margin" to "20") }
    val origin = remember { mutableStateOf("") }
    val destination = remember { mutableStateOf("") }
    // Holds "round_trip" or "one_way"; the chips below treat any value other than "one_way" as a
    // round trip.
    val routeMode = remember { mutableStateOf("round_trip") }
    val circuit = remember { mutableStateOf(false) }
    // Circuit state filled by CircuitItineraryCosting and read by calculateCostingRoutes and
    // createCard; it stays in memory when the user switches back to a single trip.
    val legs = remember { mutableStateListOf<LegUi>() }
    val dayClosures = remember { mutableStateMapOf<String, DayCloseUi>() }
    val base = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val routeMessage = remember { mutableStateOf("") }
    val routeError = remember { mutableStateOf("") }
    // True while a route lookup runs; it disables the calculate button, the itinerary editor and
    // «Crear ficha».
    val routeBusy = remember { mutableStateOf(false) }
    // Read straight from the state map on each recomposition, so the summary line follows every
    // keystroke without a separate update step.
    val totals = costingTotals(values)

    // Binds one map key to a text field; numeric keys get the decimal keyboard, and the text is
    // stored unparsed.
    @Composable
    fun field(key: String, label: String, modifier: Modifier, number: Boolean = true) =
        PremiumTextField(values[key].orEmpty(), { values[key] = it }, label, modifier, keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text)

    // Clears the previous message and error first, so that only the outcome of this run is shown.
    fun calculate() {
        routeBusy.value = true
        routeError.value = ""
        routeMessage.value = ""
        ctx.scope.launch {
            // The circuit branch passes all its state holders to calculateCostingRoutes, including
            // routeBusy, because this return skips the reset at the end of the block.
            if (circuit.value) return@launch calculateCostingRoutes(legs, dayClosures, base, values, routeMessage, routeError, routeBusy)
            // The lookup runs on the IO dispatcher, and runCatching turns any exception into the
            // error line.
            runCatching { withContext(Dispatchers.IO) { routeFromForm(origin, destination, routeMode) } }
                .onSuccess { trip ->
                    values["km"] = String.format(Locale.US, "%.1f", trip.totalKm)
                    // The km are written with a dot and one decimal whatever the system locale.
                    // The duration splits the total seconds, so 5430 s shows as 1 h 30 min.
                    routeMessage.value = "Ruta calculada · ${values["km"]} km · ${trip.totalSeconds / 3600} h ${trip.totalSeconds % 3600 / 60} min"
                }
                .onFailure { routeError.value = it.message ?: "No se pudo calcular la ruta." }
            // Reached after both success and failure, so the buttons come back in either case.
            routeBusy.value = false
        }
    }

    fun createCard() {
        // A null price means the margin is 100 % or more; nothing is built in that case.
        val price = totals.price ?: return ctx.show("El margen debe ser inferior al 100 %.", true)
        // A price of zero arises when every cost field is empty, since fuel and cost are then both
        // 0.
        if (price <= 0.0) return ctx.show("Completa los costes antes de crear la ficha.", true)
        if (!circuit.value) {
            // A single trip is not saved here: the quote becomes the seed of the services screen,
            // where the user finishes and stores it.
            ctx.serviceSeed.value = costingService(values, origin.value, destination.value, totals)
            return ctx.openScreen("services")
        }
        val first = legs.firstOrNull()
        // The circuit quote runs from the first leg's origin to the last leg's destination and is
        // named from the form, or from the client when the name is blank. costingCircuitStages
        // splits it into stages starting at the next free id, and nothing is saved if that step
        // fails.
        runCatching {
            costingCircuitStages(
                costingService(values, first?.origin.orEmpty(), legs.lastOrNull()?.destination.orEmpty(), totals),
                legs, name.value.ifBlank { values["client"].orEmpty() }, ctx.opsData.value.nextId(),
            )
        }.onSuccess { stages ->
            stages.forEach { onSaveService(ctx, it) }
            // Opens Servicios only after every stage has been passed to onSaveService, then
            // reports how many stages were stored.
            ctx.openScreen("services")
            ctx.show("Circuito guardado como presupuesto (${stages.size} jornadas). Revísalo en Servicios.")
        }.onFailure { ctx.show(it.message ?: "No se pudo crear el circuito.", true) }
    }

    ScrollablePage(Modifier.fillMaxSize()) {
        PageHeader("Presupuestador", "Coste del servicio, margen sobre la venta y precio objetivo antes de impuestos.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            field("client", "Cliente", Modifier.weight(2f), number = false)
            ServiceDateField(values["date"].orEmpty(), { values["date"] = it }, "Fecha", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(!circuit.value, { circuit.value = false }, { Text("Trayecto") })
            FilterChip(circuit.value, { circuit.value = true }, { Text("Circuito de varios días") })
        }
        if (circuit.value) {
            // The itinerary is locked while a lookup runs, so the legs cannot change under
            // calculateCostingRoutes.
            CircuitItineraryCosting(legs, dayClosures, base, name, values, routeError, enabled = !routeBusy.value)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PremiumTextField(origin.value, { origin.value = it }, "Origen", Modifier.weight(1f))
                PremiumTextField(destination.value, { destination.value = it }, "Destino", Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(routeMode.value != "one_way", { routeMode.value = "round_trip" }, { Text("Ida y vuelta") })
                FilterChip(routeMode.value == "one_way", { routeMode.value = "one_way" }, { Text("Solo ida") })
            }
        }
        // One button for both modes: calculate chooses between the circuit lookup and the
        // single-route lookup from the circuit flag.
        Button(::calculate, enabled = !routeBusy.value) { Text(if (routeBusy.value) "Calculando…" else "Calcular kilómetros") }
        if (routeMessage.value.isNotBlank()) Text(routeMessage.value, color = brandNavy, fontSize = 13.sp)
        if (routeError.value.isNotBlank()) Text(routeError.value, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            field("km", "Km con viajeros", Modifier.weight(1f))
            field("empty", "Km en vacío", Modifier.weight(1f))
            field("consumption", "Consumo (l/100 km)", Modifier.weight(1f))
            field("fuel_price", "Combustible (€/l)", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            field("vehicle", "Coste del autocar (€)", Modifier.weight(1f))
            field("staff", "Personal (€)", Modifier.weight(1f))
            field("tolls", "Peajes (€)", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            field("parking", "Aparcamiento (€)", Modifier.weight(1f))
            field("extras", "Extras (€)", Modifier.weight(1f))
            field("margin", "Margen sobre la venta (%)", Modifier.weight(1f))
        }
        Text(
            "Combustible: ${euros(totals.fuel)} · Coste: ${euros(totals.cost)} · Precio objetivo: " +
                (totals.price?.let(::euros) ?: "el margen debe ser inferior al 100 %"),
            color = brandNavy, fontWeight = FontWeight.SemiBold,
        )
        // Also disabled while ctx.busy is set, besides during a route lookup.
        OutlinedButton(::createCard, enabled = !routeBusy.value && !ctx.busy.value) { Text("Crear ficha") }
    }
}

/**
 * Uses Spanish grouping and a decimal comma: 1234.5 becomes 1.234,50 €.
 */
private fun euros(value: Double) = String.format(Locale.forLanguageTag("es-ES"), "%,.2f €", value)
