/*
 * Holds the criteria for a passenger report: an inclusive-sounding date range, a status scope, a
 * vehicle kind, optional client, vehicle and driver keys and a text query.
 */
package es.rentatec.decatransportes.util

import java.time.LocalDate

data class PassengerReportFilter(
    val from: LocalDate,
    val until: LocalDate,
    val scope: PassengerReportScope = PassengerReportScope.OPERATIONS,
    val clientKey: String = "",
    val vehicleKey: String = "",
    val driverKey: String = "",
    val kind: PassengerReportKind = PassengerReportKind.ALL,
    val query: String = ""
)
