/*
 * Describes one vehicle and driver assignment and turns it into a JSONObject.
 */
package es.rentatec.decatransportes.model

import org.json.JSONObject

data class MultiAutocarUnit(
    val vehiclePlate: String = "",
    val driverMembershipId: Long = 0,
    val passengers: Int = 0,
    val salePrice: Double? = null,
    val collectCash: Boolean? = null
) {
    /**
     * The plate is trimmed, team driving is always false and the secondary driver is always 0.
     */
    fun json(): JSONObject = JSONObject()
        .put("vehicle_plate", vehiclePlate.trim())
        .put("driver_membership_id", driverMembershipId)
        .put("passengers", passengers)
        .put("team_driving", false)
        .put("secondary_driver_membership_id", 0)
        .also { json ->
            salePrice?.let { json.put("sale_price", it) }
            // A null price or cash flag leaves that key out instead of writing null.
            collectCash?.let { json.put("collect_cash", it) }
        }
}
