/*
 * Immutable preset of driver, vehicle, trailer, shipper, route and goods values for a truck
 * transport.
 */
package es.rentatec.decatransportes.model

/**
 * Every field has a default, so a no-argument call gives zero ids, scope national and empty text.
 */
data class TruckDefaults(
    val driverMembershipId: Long = 0,
    val vehicleId: Long = 0,
    val trailerId: Long = 0,
    val transportScope: String = "national",
    val contractualShipperName: String = "",
    val contractualShipperTaxId: String = "",
    val contractualShipperAddress: String = "",
    val origin: String = "",
    val destination: String = "",
    val goodsNature: String = "",
    val goodsQuantity: String = "",
    val specialCirculationAuth: String = "",
    val observations: String = "",
)
