/*
 * Validates and renders multi-vehicle service drafts. Each draft row holds a vehicle, a driver, a
 * passenger count, price text and a cash flag. ServiceVehicleFields edits one row through
 * caller-supplied values and callbacks, and ServiceVehicleDraft keeps the raw input.
 * ServiceVehicleDraft.toUnit turns that input into a MultiAutocarUnit, which
 * multiServicePreparationError checks against fleet, drivers, conflicts and reservations. The
 * validator returns the first problem as a Spanish message, or null when every draft passes. Plate
 * comparison in the validator goes through sameMultiVehiclePlate, so plates match regardless of
 * separators or case.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.MultiAutocarUnit
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.SchoolPlanning
import es.rentatec.decatransportes.model.VehicleOpsStatus
import es.rentatec.decatransportes.util.CircuitReservationView
import es.rentatec.decatransportes.util.DriverAvailability
import es.rentatec.decatransportes.util.ExplicitCircuitReservationAlerts
import es.rentatec.decatransportes.util.PassengerOpsStore
import java.util.Locale

/**
 * Checks run from cheap text rules to store lookups and stop at the first failure. The text checks
 * must come before toUnit, because toUnit silently turns unparsable passengers into 0 and an
 * unparsable price into null.
 */
fun multiServicePreparationError(
    base: PassengerService,
    drafts: List<ServiceVehicleDraft>,
    data: PassengerOpsData,
    drivers: List<DriverAccess>,
    reservations: CircuitReservationView,
    generateDeca: Boolean = false
): String? {
    // The range is inclusive: 2 and 20 drafts pass, while 1 or 21 are rejected.
    if (drafts.size !in 2..20) return "Prepara entre 2 y 20 vehículos en el mismo servicio."
    // These lengths are measured after trimming, while the reference below is measured untrimmed.
    if (base.clientName.trim().length > 180 || base.clientTaxId.trim().length > 30 ||
        base.origin.trim().length > 180 || base.destination.trim().length > 180
    ) return "Acorta cliente, origen y destino a 180 caracteres y el NIF a 30."
    if (base.reference.length > 96) return "La referencia del grupo admite hasta 96 caracteres para numerar sus vehículos."
    drafts.forEachIndexed { index, draft ->
        if (!draft.price.trim().matches(Regex("""\d+(?:[.,]\d{1,2})?"""))) {
            return "Vehículo ${index + 1}: indica su precio con un máximo de dos decimales; escribe 0 si aún no tiene importe."
        }
        // Only plain digits are accepted, so blank, negative or decimal counts are rejected here.
        if (!draft.passengers.trim().matches(Regex("""\d+"""))) {
            return "Vehículo ${index + 1}: revisa el número de viajeros."
        }
    }
    // Conversion is lossless at this point because the text was validated. A draft with no vehicle
    // or driver becomes an empty plate or a driver id of 0L.
    val units = drafts.map { it.toUnit() }
    SchoolPlanning.validateUnits(units)?.let { return it }
    // Only a Loaded view lets validation continue, because the per-vehicle reservation alerts
    // below are computed from it.
    if (reservations !is CircuitReservationView.Loaded) return "Actualiza la disponibilidad de Servicios antes de asignar vehículos."

    units.forEachIndexed { index, unit ->
        val prefix = "Vehículo ${index + 1}: "
        // An empty plate from a draft with no vehicle never matches, so it falls into the "elige
        // un vehículo" message.
        val vehicle = data.vehicles.firstOrNull { sameMultiVehiclePlate(it.plate, unit.vehiclePlate) }
        // Inactive drivers can still be picked in the form (labelled "inactivo"), but they fail
        // here.
        val driver = drivers.firstOrNull { it.membershipId == unit.driverMembershipId && it.active }
        if (vehicle == null || vehicle.status == VehicleOpsStatus.OUT_OF_SERVICE) return prefix + "elige un vehículo operativo de la flota."
        if (driver == null) return prefix + "selecciona un conductor activo."
        // A seat count of 0 means no capacity is known, so the check is skipped. For example, 55
        // passengers on a 50-seat vehicle gives "55 viajeros superan sus 50 plazas."
        if (vehicle.seats > 0 && unit.passengers > vehicle.seats) {
            return "$prefix${unit.passengers} viajeros superan sus ${vehicle.seats} plazas."
        }
        // Each vehicle becomes its own service: its DeCA data starts empty and it keeps its own price.
        val candidate = base.copy(
            passengers = unit.passengers,
            vehiclePlate = unit.vehiclePlate,
            driverMembershipId = unit.driverMembershipId,
            driverName = driver.driverName,
            driverTaxId = driver.dni,
            decaDocumentId = 0L,
            decaGeneratedAt = "",
            salePrice = unit.salePrice ?: 0.0,
            collectCash = unit.collectCash == true
        )
        // The profile may be null when no profile matches the driver; it is passed to
        // DriverAvailability unchanged.
        val profile = data.driverProfiles.firstOrNull { it.membershipId == candidate.driverMembershipId }
        val availabilityError = DriverAvailability.assignmentError(profile, candidate)
        // All issues are gathered in a fixed order: availability, store conflicts, reservation
        // alerts, then the seventh-planning-day rule. Only the first one is reported.
        val operationalIssues = buildList {
            availabilityError?.let(::add)
            PassengerOpsStore.conflicts(data, candidate).forEach { add(it.detail) }
            ExplicitCircuitReservationAlerts.forService(reservations, candidate).forEach(::add)
            PassengerOpsStore.seventhPlanningDayError(data, candidate)?.let(::add)
        }
        if (operationalIssues.isNotEmpty()) return prefix + operationalIssues.first()
        // The labelled return acts as a loop continue. Taxis, and runs without DeCA generation,
        // skip the DeCA checks but still move on to the next vehicle.
        if (vehicle.isTaxi || !generateDeca) return@forEachIndexed
        val missing = PassengerOpsStore.decaMissingFields(candidate, driver)
        if (missing.isNotEmpty()) return prefix + "completa ${missing.joinToString(", ")} para generar su DeCA."
        // The driver's DNI is checked separately, after the fields reported by decaMissingFields.
        if (driver.dni.isBlank()) return prefix + "completa el DNI/NIF del conductor ${driver.driverName}."
    }
    // Null means every vehicle passed all checks.
    return null
}
/**
 * Stateless card for one vehicle row, with every value and change handler coming from the caller.
 * Each optional callback that is null hides its matching button.
 */
@Composable
fun ServiceVehicleFields(
    number: Int,
    vehicles: List<PassengerVehicle>,
    drivers: List<DriverAccess>,
    selectedVehicle: PassengerVehicle?,
    selectedDriver: DriverAccess?,
    passengers: String,
    price: String,
    collectCash: Boolean,
    onVehicle: (PassengerVehicle) -> Unit,
    onDriver: (DriverAccess) -> Unit,
    onPassengers: (String) -> Unit,
    onPrice: (String) -> Unit,
    onCollectCash: (Boolean) -> Unit,
    onRemove: (() -> Unit)? = null,
    onClearVehicle: (() -> Unit)? = null,
    onClearDriver: (() -> Unit)? = null,
    vehicleFallback: String = "Pendiente",
    driverFallback: String = "Pendiente",
    enabled: Boolean = true
) {
    // With no vehicle selected the card counts as an autocar and uses the blue colour.
    val taxi = selectedVehicle?.isTaxi == true
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        color = if (taxi) softAmber else softBlue,
        border = BorderStroke(1.dp, borderSoft)
    ) {
        BoxWithConstraints(Modifier.padding(14.dp)) {
            // Below 510dp the two pickers stack vertically, otherwise they share a row with equal
            // weights.
            val narrow = maxWidth < 510.dp
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Vehículo $number", color = brandNavy, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                        Text(
                            if (taxi) "Taxi · sin DeCA" else "Autocar · DeCA al confirmar si eliges Sí",
                            color = textMuted,
                            fontSize = 11.sp
                        )
                    }
                    if (onRemove != null) {
                        TextButton(onClick = onRemove, enabled = enabled, modifier = Modifier.semantics { contentDescription = "Quitar vehículo $number" }) {
                            Text("Quitar vehículo $number", fontSize = 12.sp)
                        }
                    }
                }
                // The pickers are built as composable lambdas so the same configuration serves
                // both layouts with different modifiers.
                val vehicleField: @Composable (Modifier) -> Unit = { modifier ->
                    SimplePicker(
                        "Vehículo",
                        vehicles,
                        selectedVehicle,
                        {
                            val family = if (it.isTaxi) "Taxi" else "Autocar"
                            // Shows the internal name or, if blank, the plate. For example, a
                            // 55-seat coach with no internal name and plate "1234ABC" reads
                            // "Autocar · 1234ABC · 1234ABC · 55p · " followed by its status label.
                            family + " · " + it.internalName.ifBlank { it.plate } +
                                " · " + it.plate + (if (it.seats > 0) " · ${it.seats}p" else "") +
                                " · " + it.status.label
                        },
                        onVehicle,
                        modifier,
                        enabled = enabled,
                        fallbackLabel = vehicleFallback
                    )
                }
                val driverField: @Composable (Modifier) -> Unit = { modifier ->
                    SimplePicker(
                        "Conductor",
                        drivers,
                        selectedDriver,
                        { it.driverName + if (it.active) "" else " · inactivo" },
                        onDriver,
                        modifier,
                        enabled = enabled,
                        fallbackLabel = driverFallback
                    )
                }
                if (narrow) {
                    vehicleField(Modifier.fillMaxWidth())
                    driverField(Modifier.fillMaxWidth())
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        vehicleField(Modifier.weight(1f))
                        driverField(Modifier.weight(1f))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The weights 0.7 and 1.3 give the price field almost twice the width of the
                    // passenger field.
                    PremiumTextField(
                        passengers, onPassengers, "Viajeros", Modifier.weight(0.7f),
                        leading = "0", enabled = enabled
                    )
                    PremiumTextField(
                        price, onPrice, "Precio de este vehículo (€)", Modifier.weight(1.3f),
                        leading = "250,00", enabled = enabled
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = collectCash,
                        onCheckedChange = onCollectCash,
                        enabled = enabled,
                        modifier = Modifier.semantics { contentDescription = "Cobro en mano vehículo $number" }
                    )
                    Column(Modifier.weight(1f)) {
                        Text("Este conductor cobra en mano", color = brandNavy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // The helper text follows the checkbox, explaining whether the driver
                        // receives this vehicle's amount.
                        Text(
                            if (collectCash) "Recibirá el importe de este vehículo en su app y en el parte."
                            else "El precio queda para la empresa; no se muestra al conductor.",
                            color = textMuted,
                            fontSize = 11.sp
                        )
                    }
                }
                if (taxi) {
                    Text("No suma días de autocar. Se comprueban sus horarios para evitar solapes.", color = textMuted, fontSize = 11.sp)
                }
                // The action row is only drawn when at least one clear callback is supplied.
                if (onClearVehicle != null || onClearDriver != null) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        if (onClearVehicle != null) TextButton(onClick = onClearVehicle, enabled = enabled) { Text("Quitar vehículo") }
                        if (onClearDriver != null) TextButton(onClick = onClearDriver, enabled = enabled) { Text("Sin conductor") }
                    }
                }
            }
        }
    }
}

// Plates match ignoring separators and case; a plate with no letters or digits never matches.
fun sameMultiVehiclePlate(first: String, second: String): Boolean {
    // "1234-abc" and "1234 ABC" both normalise to "1234ABC". Locale.ROOT keeps uppercasing
    // independent of the device language.
    val left = first.filter(Char::isLetterOrDigit).uppercase(Locale.ROOT)
    val right = second.filter(Char::isLetterOrDigit).uppercase(Locale.ROOT)
    return left.isNotBlank() && left == right
}

/**
 * Holds one row exactly as typed so partial input survives editing; the numeric fields are only
 * checked in multiServicePreparationError.
 */
data class ServiceVehicleDraft(
    val vehicle: PassengerVehicle?,
    val driver: DriverAccess?,
    val passengers: String,
    val price: String,
    val collectCash: Boolean
) {
    /**
     * A comma decimal is accepted: "250,50" becomes 250.5. An unparsable price stays null and
     * later becomes 0.0, and unparsable passengers become 0.
     */
    fun toUnit() = MultiAutocarUnit(
        vehiclePlate = vehicle?.plate.orEmpty(),
        driverMembershipId = driver?.membershipId ?: 0L,
        passengers = passengers.trim().toIntOrNull() ?: 0,
        salePrice = price.trim().replace(',', '.').toDoubleOrNull(),
        collectCash = collectCash
    )
}
