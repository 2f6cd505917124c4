/*
 * Holds one vehicle row of a service form as raw text fields and turns it into a MultiAutocarUnit.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.MultiAutocarUnit
import java.util.UUID

data class ServiceVehicleDraft(
    val key: String = UUID.randomUUID().toString(),
    val vehiclePlate: String = "",
    val driverMembershipId: Long = 0L,
    val passengers: String = "0",
    val price: String = "",
    val collectCash: Boolean = false,
) {
    /**
     * Passengers that don't parse become -1, and price swaps comma for dot, so " 12,5 " gives 12.5
     * while an unparseable price gives null.
     */
    fun toUnit(): MultiAutocarUnit {
        return MultiAutocarUnit(
            vehiclePlate,
            driverMembershipId,
            passengers.trim().toIntOrNull() ?: -1,
            price.trim().replace(',', '.').toDoubleOrNull(),
            collectCash,
        )
    }
}
