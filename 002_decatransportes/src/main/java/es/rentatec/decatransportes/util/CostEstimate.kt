package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import java.time.LocalDate

/**
 * Estimación de costes y precio recomendado de un servicio discrecional.
 */
data class CostEstimate(
    val loadedKm: Double = 0.0,
    val emptyKm: Double = 0.0,
    val litresPer100Km: Double = 0.0,
    val fuelPerLitre: Double = 0.0,
    val vehiclePerKm: Double = 0.0,
    val driverHours: Double = 0.0,
    val driverPerHour: Double = 0.0,
    val tolls: Double = 0.0,
    val parking: Double = 0.0,
    val extras: Double = 0.0,
    val targetMargin: Double = 20.0
) {
    val totalKm: Double get() = loadedKm + emptyKm
    /**
     * For example, 250 km at 30 L/100 km and 1.5 per litre is 75 L, costing 112.5.
     */
    val fuel: Double get() = totalKm * litresPer100Km / 100.0 * fuelPerLitre
    val driver: Double get() = driverHours * driverPerHour
    val vehicle: Double get() = totalKm * vehiclePerKm
    val totalCost: Double get() = fuel + driver + vehicle + tolls + parking + extras
    /**
     * The margin is taken on price, not on cost: a cost of 1000 at 20% gives 1000 / 0.8 = 1250,
     * and 250 is 20% of 1250. Invalid input gives 0.
     */
    val price: Double get() =
        if (valid) totalCost / (1.0 - targetMargin / 100.0) else 0.0

    /** Todos los valores finitos y no negativos, margen en [0, 100), y además
     *  los totales y el precio resultante también finitos, para que `price`
     *  nunca pueda dar infinito. */
    val valid: Boolean get() {
        val values = listOf(
            loadedKm,
            emptyKm,
            litresPer100Km,
            fuelPerLitre,
            vehiclePerKm,
            driverHours,
            driverPerHour,
            tolls,
            parking,
            extras
        )
        // A margin below 100 keeps the divisor above zero.
        return values.all { it.isFinite() && it >= 0.0 } &&
            targetMargin.isFinite() && targetMargin >= 0.0 && targetMargin < 100.0 &&
            totalKm.isFinite() &&
            totalCost.isFinite() &&
            (totalCost / (1.0 - targetMargin / 100.0)).isFinite()
    }

    /**
     * Construye el PassengerService de presupuesto a partir de la estimación.
     */
    fun serviceSeed(
        client: PassengerClient?,
        date: String,
        origin: String,
        destination: String
    ): PassengerService {
        // valid accepts zeros, but a quote needs positive kilometres and cost.
        if (!(valid && totalKm > 0 && totalCost > 0)) {
            throw IllegalArgumentException("Completa los kilómetros y los costes.")
        }
        // date must be ISO yyyy-MM-dd; otherwise this throws before any service is built.
        val travelDate = LocalDate.parse(date)
        // The vehicle cost and extras are folded into otherCost, so the cost fields still add up to totalCost.
        return PassengerService(
            id = 0L,
            status = PassengerServiceStatus.QUOTE,
            date = date,
            clientId = client?.id ?: 0L,
            clientName = client?.name.orEmpty(),
            clientTaxId = client?.taxId.orEmpty(),
            contactName = client?.contactName.orEmpty(),
            contactPhone = client?.phone.orEmpty(),
            origin = origin,
            destination = destination,
            salePrice = price,
            estimatedKm = totalKm,
            fuelCost = fuel,
            driverCost = driver,
            tollCost = tolls,
            parkingCost = parking,
            otherCost = vehicle + extras,
            notes = "Estimación comercial antes de impuestos. Revisar importe total, impuestos y condiciones antes de aceptar.",
            reference = "PTO-${travelDate.year}-"
        )
    }
}
