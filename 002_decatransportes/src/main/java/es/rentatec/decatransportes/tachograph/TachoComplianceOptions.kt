/*
 * Groups the compliance settings, defaulting to the UNKNOWN policy and the Europe/Madrid calendar
 * zone.
 */
package es.rentatec.decatransportes.tachograph

import java.time.ZoneId

data class TachoComplianceOptions(
    val policy: TachoCompliancePolicy = TachoCompliancePolicy.UNKNOWN,
    val calendarZone: ZoneId = ZoneId.of("Europe/Madrid")
)
