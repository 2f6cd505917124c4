/*
 * Validates and serialises the cash-collection and loading-place fields of a PassengerService.
 * Coordinates arrive as text, are parsed with a comma or dot as the decimal separator, and are
 * checked against the latitude and longitude ranges. putServiceDispatchFields reruns that check on
 * the model's values before writing JSON, and optionalLoadingCoordinate applies a range test when
 * reading a value back.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerService
import java.net.URLEncoder
import org.json.JSONObject

fun parseLoadingCoordinate(value: String): Double? =
    value.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }

fun loadingCoordinatesError(latitude: String, longitude: String): String? {
    // Two blank fields mean no coordinates, which is allowed; a single blank field is an error.
    if (latitude.isBlank() && longitude.isBlank()) return null
    val lat = parseLoadingCoordinate(latitude)
    val lng = parseLoadingCoordinate(longitude)
    return if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
        "Completa ambas coordenadas: latitud entre -90 y 90 y longitud entre -180 y 180."
    } else {
        null
    }
}

fun PassengerService.driverCollectionAmount(): Double? =
    salePrice?.takeIf { collectCash && it.isFinite() && it > 0.0 }

// Uses the coordinates when both are valid, otherwise falls back to the loading place text.
fun PassengerService.loadingMapsUrl(): String? {
    val lat = loadingLatitude
    val lng = loadingLongitude
    val destination = if (lat != null && lng != null && lat.isFinite() && lng.isFinite() &&
        lat in -90.0..90.0 && lng in -180.0..180.0
    ) {
        "$lat,$lng"
    } else {
        loadingPlace.trim()
    }
    return destination.takeIf { it.isNotBlank() }?.let {
        "https://www.google.com/maps/search/?api=1&query=${
            URLEncoder.encode(it, Charsets.UTF_8.name())
        }"
    }
}

fun JSONObject.putServiceDispatchFields(service: PassengerService) {
    // The stored doubles are turned back into text and run through the same check, so a null
    // latitude with a set longitude fails here.
    require(loadingCoordinatesError(service.loadingLatitude?.toString().orEmpty(), service.loadingLongitude?.toString().orEmpty()) == null) {
        "Las coordenadas del lugar de carga no son válidas."
    }
    require(service.loadingPlace.length <= 500) { "El lugar de carga no puede superar 500 caracteres." }
    require(!service.collectCash || service.driverCollectionAmount() != null) {
        "Indica un importe válido para cobrar en mano."
    }
    put("collect_cash", service.collectCash)
    put("loading_place", service.loadingPlace.trim())
    // A missing coordinate is written as JSON null rather than left out, so the key is always
    // present.
    put("loading_latitude", service.loadingLatitude ?: JSONObject.NULL)
    put("loading_longitude", service.loadingLongitude ?: JSONObject.NULL)
}

fun JSONObject.optionalLoadingCoordinate(key: String, limit: Double): Double? {
    if (!has(key) || isNull(key)) return null
    val value = when (val raw = opt(key)) {
        is Number -> raw.toDouble()
        is String -> raw.toDoubleOrNull()
        else -> null
    }
    // limit is the axis bound, for example 90.0 for latitude; a string such as '91' or a
    // non-numeric value gives null.
    return value?.takeIf { it.isFinite() && it >= -limit && it <= limit }
}
