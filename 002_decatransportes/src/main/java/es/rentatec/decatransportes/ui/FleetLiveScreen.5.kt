package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.FleetMapProjection
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Returns the label of the nearest Point feature within 250 m that has a street name, or null when
 * none qualifies. A body that is not a JSON object makes JSONObject throw.
 */
fun fleetAddressFromPhoton(
    body: String,
    latitude: Double,
    longitude: Double
): String? {
    // Missing keys read as an empty string, so later steps only need to test for blank.
    fun JSONObject.text(key: String): String = optString(key).trim()

    val features = JSONObject(body).optJSONArray("features") ?: return null
    return (0 until features.length())
        .mapNotNull { index ->
            val feature = features.optJSONObject(index) ?: return@mapNotNull null
            val geometry = feature.optJSONObject("geometry") ?: return@mapNotNull null
            if (geometry.optString("type") != "Point") return@mapNotNull null
            val coordinates = geometry.optJSONArray("coordinates") ?: return@mapNotNull null
            // GeoJSON stores coordinates longitude first, then latitude.
            val itemLongitude = (coordinates.opt(0) as? Number)?.toDouble()
                ?: return@mapNotNull null
            val itemLatitude = (coordinates.opt(1) as? Number)?.toDouble()
                ?: return@mapNotNull null
            if (!FleetMapProjection.validFix(itemLatitude, itemLongitude)) {
                return@mapNotNull null
            }
            // Haversine distance in metres; 12 742 000 m is the Earth's mean diameter.
            val deltaLat = Math.toRadians(itemLatitude - latitude)
            val deltaLon = Math.toRadians(itemLongitude - longitude)
            val haversine = sin(deltaLat / 2).pow(2) +
                cos(Math.toRadians(latitude)) * cos(Math.toRadians(itemLatitude)) *
                sin(deltaLon / 2).pow(2)
            // Clamping keeps sqrt away from negative rounding residue when haversine is near 0 or
            // 1.
            val distance = 12_742_000 * atan2(
                sqrt(haversine.coerceIn(0.0, 1.0)),
                sqrt((1 - haversine).coerceIn(0.0, 1.0))
            )
            // For example, 0.001° of latitude is about 111 m, so the cutoff is roughly 0.00225°.
            if (distance > 250.0) return@mapNotNull null
            val properties = feature.optJSONObject("properties") ?: return@mapNotNull null
            val directStreet = properties.text("street")
            val streetName = when {
                directStreet.isNotBlank() -> directStreet
                // Without a street property, only road features use their own name as the street.
                properties.text("osm_key") == "highway" -> properties.text("name")
                else -> ""
            }
            if (streetName.isBlank()) return@mapNotNull null
            val street = listOf(
                streetName,
                properties.text("housenumber")
            ).filter { it.isNotBlank() }.joinToString(" ")
            val city = properties.text("city").ifBlank { properties.text("locality") }
                .ifBlank { properties.text("district") }
            val area = listOf(
                properties.text("postcode"),
                city
            ).filter { it.isNotBlank() }.joinToString(" ")
            val label = listOf(
                street,
                area,
                properties.text("country")
            ).filter { it.isNotBlank() }
                .distinct()
                .joinToString(", ")
            distance to label
        }
        .minByOrNull { it.first }
        ?.second
}
