package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.FleetLocationSnapshot
import es.rentatec.decatransportes.model.PassengerService
import java.time.Instant
import kotlin.math.cos

internal fun fleetHeadingLabel(heading: Double?): String? {
    val value = heading?.takeIf { it.isFinite() && it in 0.0..360.0 } ?: return null
    val directions = arrayOf("norte", "noreste", "este", "sureste", "sur", "suroeste", "oeste", "noroeste")
    // Each sector spans 45° centred on its direction, so 22.5 is added before dividing; 350° gives
    // 372.5 / 45 = 8.27, which is 8 % 8 = 0, "norte", and 360° wraps to 0.
    return directions[(((value % 360.0 + 22.5) / 45.0).toInt()) % directions.size]
}

// An address looked up for one fix still applies if it belongs to the same service, driver and
// vehicle and the position moved at most 100 m.
internal fun fleetAddressAppliesToFix(lookedUp: FleetMapPosition?, current: FleetMapPosition?): Boolean {
    if (lookedUp == null || current == null || lookedUp.serviceSourceId != current.serviceSourceId ||
        lookedUp.driverMembershipId != current.driverMembershipId || lookedUp.vehiclePlate != current.vehiclePlate
    ) return false
    val deltaLat = (lookedUp.latitude - current.latitude) * 111_320.0
    // A degree of longitude shrinks with cos(latitude), so the east-west gap is scaled at the
    // current fix's latitude.
    val deltaLon = (lookedUp.longitude - current.longitude) * 111_320.0 * cos(Math.toRadians(current.latitude))
    // Squared distances are compared, so no square root is needed.
    return deltaLat * deltaLat + deltaLon * deltaLon <= 100.0 * 100.0
}

/**
 * Keeps only the latest usable fix per service whose service, driver and plate match an active
 * service; plates are compared trimmed and ignoring case.
 */
internal fun resolveFleetPositions(
    active: List<PassengerService>,
    positions: List<FleetMapPosition>,
    now: Instant,
): List<FleetMapPosition> = positions
    .filter { position ->
        position.usable(now) && active.any {
            it.id == position.serviceSourceId &&
                it.driverMembershipId == position.driverMembershipId &&
                it.vehiclePlate.trim().equals(position.vehiclePlate.trim(), ignoreCase = true)
        }
    }
    .groupBy { it.serviceSourceId }
    .map { (_, rows) -> rows.maxBy { it.recordedAt } }

internal fun fleetMapPositions(snapshot: FleetLocationSnapshot): List<FleetMapPosition> = snapshot.positions.map {
    FleetMapPosition(
        serviceSourceId = it.serviceSourceId,
        driverMembershipId = it.driverMembershipId,
        driverName = it.driverName,
        vehiclePlate = it.vehiclePlate,
        latitude = it.latitude,
        longitude = it.longitude,
        recordedAt = it.capturedAt,
        heading = it.heading,
    )
}

/**
 * Only 401 and 403 stop polling; every other failure keeps retrying.
 */
fun pauseFleetPolling(failure: Throwable): Boolean = failure is DecaApiException && failure.status in setOf(401, 403)

fun fleetLocationFailureMessage(failure: Throwable): String = when {
    failure is DecaApiException && failure.status == 401 -> "La sesión no tiene acceso al GPS. Revisa tu acceso y pulsa Reintentar."
    failure is DecaApiException && failure.status == 403 -> "Tu cuenta no tiene permiso para consultar el GPS de esta empresa."
    failure is DecaApiException && failure.status == 404 -> "El GPS todavía no está publicado en el servidor."
    failure is DecaApiException && failure.status == 503 -> "El GPS necesita la migración del servidor o está temporalmente indisponible."
    // Status checks come first, so a 401–404 or 503 carrying this code gets the status message.
    failure is DecaApiException && failure.code == "invalid_fleet_response" -> "El servidor devolvió datos GPS incompatibles. Se conserva la última consulta válida."
    else -> "No se pudo actualizar el GPS. Se volverá a intentar automáticamente."
}
