/*
 * Groups a company's fleet positions together with a single server timestamp.
 */
package es.rentatec.decatransportes.model

import java.time.Instant

data class FleetLocationSnapshot(
    val companyId: Long,
    val serverTime: Instant,
    val positions: List<FleetLocation>,
)
