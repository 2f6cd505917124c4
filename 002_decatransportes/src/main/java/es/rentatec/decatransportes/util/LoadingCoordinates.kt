/*
 * Turns pasted coordinate text or a Google Maps link into an in-range latitude and longitude pair,
 * and formats pairs back for display. Input is normalized, then up to eight rounds try either a
 * link parse or a plain-text parse. Each failed text round peels one layer of brackets or quotes.
 * Plain text is tried as two numbers split by semicolon, whitespace and then comma, and finally as
 * hemisphere-lettered values, optionally in degrees, minutes and seconds.
 */
package es.rentatec.decatransportes.util

import java.math.BigDecimal
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlin.math.abs

data class LoadingCoordinates(
    val latitude: Double,
    val longitude: Double
)

private val coordinateNumber = Regex("[+-]?(?:\\d+(?:[.,]\\d+)?|[.,]\\d+)")
private val coordinateUrlStart = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

private val coordinateGoogleDomains =
    setOf(
        "google.com",
        "google.es",
        "google.co.uk",
        "google.fr",
        "google.de",
        "google.it",
        "google.pt",
        "google.nl",
        "google.be",
        "google.ch",
        "google.at",
        "google.ie",
        "google.pl",
        "google.cat",
        "google.com.mx",
        "google.com.ar",
        "google.com.br",
        "google.cl",
        "google.co",
        "google.ca",
        "google.com.au",
        "google.co.nz",
        "google.co.jp",
        "google.co.in",
    )

/**
 * Interpreta coordenadas pegadas desde un campo manual, sus formatos habituales y, conservadoramente,
 * enlaces de Google Maps que contengan un único punto.
 */
fun parseLoadingCoordinates(value: String): LoadingCoordinates? {
    /**
     * Oversized input is rejected before parsing. The eight rounds also cap unwrapping: "[(36.9,
     * -6.07)]" parses on the third round, after two unwraps.
     */
    if (value.length > 8_192) return null
    var text = normalizeCoordinateText(value)

    repeat(8) {
        if (text.isBlank()) return null
        // Text that looks like a link is answered by the link parser alone, with no unwrapping or
        // plain-text fallback.
        if (looksLikeCoordinateLink(text)) return parseGoogleMapsCoordinates(text)

        parseCoordinateBody(text)?.let { return it }
        text = unwrapCoordinateText(text) ?: return null
    }
    return null
}

fun loadingCoordinatesInputError(value: String): String? =
    if (value.isNotBlank() && parseLoadingCoordinates(value) == null) {
        "Introduce latitud y longitud válidas, por ejemplo 36.924167, -6.07; también puedes pegar coordenadas o un enlace de Google Maps. Latitud: -90 a 90; longitud: -180 a 180."
    } else null

/** Muestra latitud y longitud separadas por coma, sin ceros decimales sobrantes. */
fun formatLoadingCoordinates(lat: Double?, lon: Double?): String = when {
    // Only the both-null case gives an empty string; a single null leaves its side empty, so
    // (36.9, null) gives "36.9, ".
    lat == null && lon == null -> ""
    else -> "${lat.showCoordinate()}, ${lon.showCoordinate()}"
}

/**
 * Maps typographic minus signs, non-breaking spaces, primes, curly quotes and the ordinal
 * indicator to the ASCII marks and degree sign the patterns expect.
 */
private fun normalizeCoordinateText(value: String): String = value
    .replace('\u2212', '-')
    .replace('\u00A0', ' ')
    .replace('\u202F', ' ')
    .replace('\u2032', '\'')
    .replace('\u2018', '\'')
    .replace('\u2019', '\'')
    .replace('\u2033', '"')
    .replace('\u201C', '"')
    .replace('\u201D', '"')
    .replace('\u00BA', '\u00B0')
    .trim()

private fun unwrapCoordinateText(text: String): String? {
    if (text.length < 2) return null
    val quoted =
        (text.first() == '(' && text.last() == ')') ||
            (text.first() == '[' && text.last() == ']') ||
            (text.first() == '{' && text.last() == '}') ||
            (text.first() == '"' && text.last() == '"') ||
            (text.first() == '\'' && text.last() == '\'')
    return if (quoted) text.substring(1, text.lastIndex).trim() else null
}

private fun parseCoordinateBody(text: String): LoadingCoordinates? {
    // The separator order keeps decimal commas intact: "36,5 -6,07" splits on whitespace into 36.5
    // and -6.07. "36.9, -6.07" fails the whitespace split on its trailing comma and succeeds on
    // the comma split.
    splitCoordinateTokens(text) { it == ';' }
        ?.takeIf { it.size == 2 }
        ?.let { parts -> coordinatePair(parseCoordinateNumber(parts[0]), parseCoordinateNumber(parts[1]))?.let { return it } }

    splitCoordinateTokens(text, collapse = true) { it.isWhitespace() }
        ?.takeIf { it.size == 2 }
        ?.let { parts -> coordinatePair(parseCoordinateNumber(parts[0]), parseCoordinateNumber(parts[1]))?.let { return it } }

    splitCoordinateTokens(text) { it == ',' }
        ?.takeIf { it.size == 2 }
        ?.let { parts -> coordinatePair(parseCoordinateNumber(parts[0]), parseCoordinateNumber(parts[1]))?.let { return it } }

    // Text like 36°55'27"N, 6°4'12"W reaches these patterns because its minute and second marks
    // act as unmatched quotes, making every split return null.
    cardinalSuffixPair.matchEntire(text)?.let { match ->
        return coordinatePair(
            parseCardinalCoordinate(match.groupValues[1], match.groupValues[2], 90.0),
            parseCardinalCoordinate(match.groupValues[3], match.groupValues[4], 180.0),
        )
    }
    cardinalPrefixPair.matchEntire(text)?.let { match ->
        return coordinatePair(
            parseCardinalCoordinate(match.groupValues[2], match.groupValues[1], 90.0),
            parseCardinalCoordinate(match.groupValues[4], match.groupValues[3], 180.0),
        )
    }
    return null
}

private fun splitCoordinateTokens(
    text: String,
    collapse: Boolean = false,
    delimiter: (Char) -> Boolean,
): List<String>? {
    val result = mutableListOf<String>()
    var start = 0
    var quote: Char? = null
    text.forEachIndexed { index, char ->
        quote?.let {
            if (char == it) quote = null
            return@forEachIndexed
        }
        when {
            char == '"' || char == '\'' -> quote = char
            delimiter(char) -> {
                val token = text.substring(start, index).trim()
                // Without collapse, empty tokens are kept, so "1,,2" yields three parts and fails
                // the size check. With collapse, a run of whitespace counts as one separator. An
                // unclosed quote rejects the whole split.
                if (!collapse || token.isNotEmpty()) result += token
                start = index + 1
            }
        }
    }
    if (quote != null) return null
    val last = text.substring(start).trim()
    if (!collapse || last.isNotEmpty()) result += last
    return result
}

private fun parseCoordinateNumber(value: String): Double? {
    var number = value.trim()
    if (number.length >= 2 && ((number.first() == '"' && number.last() == '"') ||
            (number.first() == '\'' && number.last() == '\''))) {
        number = number.substring(1, number.lastIndex).trim()
    }
    // Only plain decimals pass, with an optional sign and a dot or comma, so exponents are
    // refused. A huge digit string that overflows to infinity is dropped by the finite check.
    if (!coordinateNumber.matches(number)) return null
    return number.replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }
}

private val cardinalSuffixPair = Regex("^(.+?)\\s*([NS])\\s*[,;]?\\s*(.+?)\\s*([EWO])$", RegexOption.IGNORE_CASE)
private val cardinalPrefixPair = Regex("^([NS])\\s*(.+?)\\s*[,;]?\\s*([EWO])\\s*(.+?)$", RegexOption.IGNORE_CASE)
private val degreesMinutesSeconds =
    Regex("^([+-]?\\d+)\\s*°\\s*(\\d+(?:[.,]\\d+)?)\\s*'(?:\\s*(\\d+(?:[.,]\\d+)?)\\s*\")?$")

private fun parseCardinalCoordinate(body: String, direction: String, limit: Double): Double? {
    val trimmed = body.trim()
    val negative = direction.uppercase(Locale.ROOT) in setOf("S", "W", "O")
    // An explicit sign must agree with the letter: -36 N and +6 W fail, while -6 W is accepted as
    // west.
    if (trimmed.startsWith('-') && !negative || trimmed.startsWith('+') && negative) return null

    val number = degreesMinutesSeconds.matchEntire(trimmed)?.let { match ->
        val degrees = parseCoordinateNumber(match.groupValues[1]) ?: return null
        val minutes = parseCoordinateNumber(match.groupValues[2]) ?: return null
        val seconds = match.groupValues[3].takeIf { it.isNotEmpty() }
            ?.let { parseCoordinateNumber(it) ?: return null } ?: 0.0
        if (minutes !in 0.0..<60.0 || seconds !in 0.0..<60.0) return null
        // For example, 36°55'27" gives 36 + 55/60 + 27/3600 = 36.924167. Minutes and seconds must
        // lie in [0, 60).
        abs(degrees) + minutes / 60.0 + seconds / 3600.0
    } ?: abs(parseCoordinateNumber(trimmed.removeSuffix("°").trim()) ?: return null)

    // The magnitude is checked against 90 or 180 before the sign is applied; S, W and O give
    // negatives.
    if (!number.isFinite() || number > limit) return null
    return if (negative) -number else number
}

private fun coordinatePair(lat: Double?, lon: Double?): LoadingCoordinates? =
    if (lat == null || lon == null || !lat.isFinite() || !lon.isFinite()) null
    else if (lat in -90.0..90.0 && lon in -180.0..180.0) LoadingCoordinates(lat, lon) else null

private fun looksLikeCoordinateLink(text: String): Boolean =
    coordinateUrlStart.containsMatchIn(text) ||
        text.startsWith("www.google.", ignoreCase = true) ||
        text.startsWith("maps.google.", ignoreCase = true) ||
        text.startsWith("google.", ignoreCase = true)

/**
 * Solo se aceptan enlaces http/https a dominios de Google Maps conocidos, sin usuario y con puerto estándar.
 * Las coordenadas salen de los parámetros q/query, de los segmentos place o de los segmentos @lat,lon.
 * Las rutas (dir), los datos internos (data) y los enlaces con varios puntos distintos no se aceptan.
 */
private fun parseGoogleMapsCoordinates(value: String): LoadingCoordinates? {
    val completeText = if (coordinateUrlStart.containsMatchIn(value)) value else "https://$value"
    val uri =
        runCatching { URI(completeText.replace(" ", "%20").replace("\"", "%22")) }.getOrNull() ?: return null
    if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https")) return null
    if (uri.rawUserInfo != null || uri.port !in setOf(-1, 80, 443)) return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    val domain = host.removePrefix("www.").removePrefix("maps.")
    if (domain !in coordinateGoogleDomains) return null
    if (host !in setOf(domain, "www.$domain", "maps.$domain")) return null
    val path = decodeCoordinateUrlPart(uri.rawPath.orEmpty()) ?: return null
    if (!host.startsWith("maps.") && path != "/maps" && !path.startsWith("/maps/")) return null

    val queries = mutableListOf<String>()
    uri.rawQuery.orEmpty().split('&').forEach { parameter ->
        val keyValue = parameter.split('=', limit = 2)
        // An undecodable parameter name rejects the whole link, because the return leaves the
        // function.
        val key = decodeCoordinateUrlPart(keyValue[0])?.lowercase(Locale.ROOT) ?: return null
        if (key == "q" || key == "query") {
            queries += decodeCoordinateUrlPart(keyValue.getOrElse(1) { "" }) ?: return null
        }
    }
    // When q or query parameters exist, the path is not read. Every value must parse as plain
    // coordinates, and all values must agree.
    if (queries.isNotEmpty()) {
        return queries.map { parseCoordinateTextOnly(it) ?: return null }.distinct().singleOrNull()
    }

    val segments = path.split('/').filter { it.isNotEmpty() }
    if (segments.any { it == "dir" }) return null
    val placeIndexes = segments.indices.filter { segments[it] == "place" }
    if (placeIndexes.isNotEmpty()) {
        return placeIndexes.map { parseCoordinateTextOnly(segments.getOrNull(it + 1).orEmpty()) ?: return null }
            .distinct().singleOrNull()
    }

    // Bare @lat,lon paths are read only when there is no fragment and no data parameter. A path of
    // just /maps has no @ token and yields null.
    if (segments.all { it == "maps" || it.startsWith('@') }) {
        if (uri.rawFragment.isNullOrEmpty() && !uri.rawQuery.orEmpty().split('&')
                .any { it.substringBefore('=').equals("data", ignoreCase = true) }
        ) {
            return segments.filter { it.startsWith('@') }.map { token ->
                val match = mapsAtCoordinates.matchEntire(token) ?: return null
                coordinatePair(match.groupValues[1].toDoubleOrNull(), match.groupValues[2].toDoubleOrNull()) ?: return null
            }.distinct().singleOrNull()
        }
    }
    return null
}

private fun parseCoordinateTextOnly(value: String): LoadingCoordinates? {
    var text = normalizeCoordinateText(value)
    repeat(8) {
        parseCoordinateBody(text)?.let { return it }
        text = unwrapCoordinateText(text) ?: return null
    }
    return null
}

/**
 * URLDecoder turns + into a space, in paths too, and throws on malformed % escapes, which becomes
 * null here.
 */
private fun decodeCoordinateUrlPart(value: String): String? =
    runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrNull()

private val mapsAtCoordinates =
    Regex("^@([+-]?(?:\\d+(?:\\.\\d+)?|\\.\\d+))\\s*,\\s*([+-]?(?:\\d+(?:\\.\\d+)?|\\.\\d+))(?:,\\d+(?:\\.\\d+)?[a-z])*$", RegexOption.IGNORE_CASE)

private fun Double?.showCoordinate(): String {
    val number = this ?: return ""
    if (!number.isFinite()) return number.toString()
    // stripTrailingZeros with toPlainString turns 40.0 into "40" rather than 4E+1. Non-finite
    // values are printed directly because BigDecimal.valueOf rejects them.
    return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString()
}
