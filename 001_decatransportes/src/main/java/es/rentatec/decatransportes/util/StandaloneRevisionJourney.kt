/*
 * Holds the data of one journey as plain strings, plus the membership ids of a main and a
 * secondary driver.
 */
package es.rentatec.decatransportes.util

data class StandaloneRevisionJourney(
    val date: String,
    val contractorName: String,
    val contractorTaxId: String,
    val origin: String,
    val destination: String,
    val serviceType: String,
    val detail: String,
    val stops: String,
    val vehiclePlate: String,
    val driverMembershipId: Long,
    val secondaryDriverMembershipId: Long,
)
