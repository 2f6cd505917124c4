package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.FleetLocation
import es.rentatec.decatransportes.model.FleetLocationSnapshot
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.parseDocument
import es.rentatec.decatransportes.util.transportBoolean

import java.io.InputStream
import java.nio.ByteBuffer
import java.time.Instant
import java.util.Base64
import java.util.LinkedHashSet

import org.json.JSONObject

const val WORKSHOP_MAX_RESPONSE_BYTES = 8 * 1024 * 1024

fun isStructuredApiRejection(json: JSONObject, status: Int): Boolean =
    status in 400..499 &&
        json.opt("ok") == false &&
        (json.opt("code") as? String)?.isNotBlank() == true

fun boundedApiText(stream: InputStream?, maximumBytes: Int? = null): String {
    if (stream == null) return ""
    // use closes the stream on every exit, including the early return and the size error.
    stream.use { input ->
        if (maximumBytes == null) return input.readBytes().toString(Charsets.UTF_8)
        require(maximumBytes > 0)
        // Reading one byte past the limit separates a body of exactly maximumBytes from a larger
        // one. With the 8 MiB limit, 8,388,609 bytes read means the response is too large, and the
        // error is thrown before any text is returned.
        val bytes = input.readNBytes(maximumBytes + 1)
        if (bytes.size > maximumBytes) throw DecaApiException(
            "response_too_large",
            "La respuesta del servidor supera el tamaño permitido. Se conservan los datos anteriores.",
            200
        )
        return bytes.toString(Charsets.UTF_8)
    }
}

fun companyDocumentLogoFromResponse(response: JSONObject, companyId: Long): ByteArray? {
    require(companyId > 0)
    val responseCompanyId = response.optLong("company_id")
    val schemaVersion = response.optInt("work_order_branding_version")
    require(responseCompanyId == companyId && schemaVersion == 1) {
        "El servidor devolvió un logo incompatible o de otra empresa."
    }
    // getBoolean also accepts the strings "true" and "false", so this check requires a real JSON
    // boolean.
    require(response.opt("has_logo") is Boolean) { "El servidor no confirmó el estado del logo de la empresa." }
    if (!response.getBoolean("has_logo")) return null

    val prefix = "data:image/png;base64,"
    val encodedImage = response.optString("image_data")
    val maximumPngBytes = 8 * 1024 * 1024
    // This is the Base64 length of maximumPngBytes, 4 * ceil(n / 3). For 8,388,608 bytes it is 4 *
    // 2,796,203 = 11,184,812 characters. The length is checked before decoding, so an oversized
    // payload is never decoded.
    val maximumEncodedLength = 4 * ((maximumPngBytes + 2) / 3)
    require(
        encodedImage.startsWith(prefix) &&
            encodedImage.length <= prefix.length + maximumEncodedLength
    ) { "El servidor devolvió un logo no válido o demasiado grande." }
    val image = try {
        Base64.getDecoder().decode(encodedImage.substring(prefix.length))
    } catch (exception: Throwable) {
        throw IllegalArgumentException("No se pudo leer la imagen del logo de la empresa.", exception)
    }
    // The 33-byte minimum keeps the header reads below, up to offset 23, inside the array.
    require(image.size in 33..maximumPngBytes && image.copyOfRange(0, 8).contentEquals(
        byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    )) { "El servidor no devolvió una imagen PNG válida para el logo." }
    // ByteBuffer reads big-endian by default, so the width and height come from offsets 16 and 20
    // in that byte order.
    val header = ByteBuffer.wrap(image)
    require(
        header.getInt(8) == 0x0D &&
            header.getInt(12) == 0x49484452
    ) { "La cabecera de la imagen del logo no es válida." }
    val width = header.getInt(16)
    val height = header.getInt(20)
    // The pixel cap is tighter than the side limits. 8192 * 8192 = 67,108,864 fails, while 4000 *
    // 4000 = 16,000,000 passes.
    require(width in 1..8192 && height in 1..8192 && width.toLong() * height <= 16_000_000L) {
        "Las dimensiones del logo superan el tamaño admitido."
    }
    return image
}

/**
 * Garantiza que el resultado comprobado pertenece exactamente a la hoja
 * vinculada e incluye los datos de Canarias.
 */
fun parseCanariasAwareDocument(
    json: JSONObject,
    documentId: Long
): DecaDocument {
    if (!json.optBoolean("canarias_supported", false)) {
        throw DecaApiException(
            "canarias_check_unavailable",
            "Actualiza el servidor antes de rectificar automáticamente un servicio.",
            503
        )
    }
    val documents = json.optJSONArray("documents")
    // Only a single document whose id matches is accepted. An empty list, several documents or
    // another id all fail.
    val document = documents?.takeIf { it.length() == 1 }
        ?.optJSONObject(0)
        ?.takeIf { it.optLong("id") == documentId }
        ?: throw DecaApiException(
            "canarias_check_unavailable",
            "No se pudo comprobar la hoja vinculada. Actualiza el historial antes de rectificar.",
            503
        )
    val canarias = document.opt("canarias")
    // The key must be present. An explicit null passes, but a non-object or an empty object fails.
    if (
        !document.has("canarias") ||
        (canarias != JSONObject.NULL && (canarias !is JSONObject || canarias.length() == 0))
    ) {
        throw DecaApiException(
            "canarias_check_unavailable",
            "La respuesta no incluye los datos de Canarias. Actualiza el servidor antes de rectificar.",
            503
        )
    }
    return parseDocument(document)
}

/**
 * Comprueba que el servidor confirmó el servicio sin identificador de hoja DeCA
 * y con los mismos datos de conductor, vehículo, precio y cobro.
 */
fun requireMultiWithoutDecaAcknowledgement(response: JSONObject, service: PassengerService) {
    val record = response.optJSONObject("record")
    val publicRevision = record?.optString("mobile_revision").orEmpty()
    val confirmed = record != null &&
        response.optBoolean("ok") &&
        record.optLong("id") == service.id &&
        record.optString("status") == "confirmed" &&
        record.has("deca_document_id") &&
        record.optLong("deca_document_id") == 0L &&
        !record.databaseFlag("deca_needs_update") &&
        publicRevision.matches(Regex("^[a-f0-9]{64}$")) &&
        (
            publicRevision != service.mobileRevision ||
                service.status == PassengerServiceStatus.CONFIRMED
        ) &&
        record.optLong("driver_membership_id") == service.driverMembershipId &&
        record.optString("vehicle_plate").trim().equals(service.vehiclePlate.trim(), ignoreCase = true) &&
        record.optDouble("sale_price", Double.NaN) == service.salePrice &&
        record.has("collect_cash") &&
        record.databaseFlag("collect_cash") == service.collectCash

    require(confirmed) {
        "No se pudo verificar la confirmación del vehículo sin DeCA. Actualiza Servicios antes de repetir."
    }
}

fun JSONObject.databaseFlag(key: String): Boolean = transportBoolean(key)

fun requireCompleteOperations(json: JSONObject) {
    listOf("services" to "id", "vehicles" to "id", "clients" to "id", "driver_profiles" to "membership_id", "incidents" to "id").forEach { (name, key) ->
        val rows = json.optJSONArray(name) ?: throw IllegalArgumentException("La base devolvió datos incompletos ($name). Recarga antes de guardar.")
        val identifiers = LinkedHashSet<Long>()
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: throw IllegalArgumentException("Registro inválido en $name. No se guardarán datos parciales.")
            val identifier = row.optLong(key)
            // optLong gives 0 for a missing id, so missing ids are rejected. Incidents may use
            // negative ids, while other lists need positive ones. add() returns false on a
            // duplicate.
            require(identifier != 0L && (name == "incidents" || identifier > 0L) && identifiers.add(identifier)) {
                "Identificador inválido o duplicado en $name. Recarga antes de guardar."
            }
        }
    }
}

fun parseFleetLocations(json: JSONObject, expectedCompanyId: Long): FleetLocationSnapshot {
    fun invalid(): Nothing = throw DecaApiException(
        "invalid_fleet_response",
        "El servidor no devolvió una respuesta GPS compatible para esta empresa.",
        200
    )

    fun JSONObject.long(key: String): Long? {
        val value = opt(key)
        return when (value) {
            is Number -> value.toString().toLongOrNull()
            is String -> if (value.matches(Regex("[0-9]+"))) value.toLongOrNull() else null
            else -> null
        }
    }

    fun JSONObject.number(key: String): Double? =
        (opt(key) as? Number)?.toDouble()?.takeIf { !it.isNaN() && !it.isInfinite() }

    fun JSONObject.instant(key: String): Instant? =
        long(key)?.takeIf { it in 1_000_000_000_000L..9_999_999_999_999L }?.let(Instant::ofEpochMilli)

    fun JSONObject.isoInstant(key: String): Instant? =
        (opt(key) as? String)
            ?.takeIf { it.length <= 40 && it.endsWith("Z") }
            ?.let { runCatching { Instant.parse(it) }.getOrNull() }

    // ok must be the boolean true. A string or number fails.
    if (expectedCompanyId <= 0 || json.opt("ok") != true || json.long("fleet_location_api_version") != 1L ||
        json.long("company_id") != expectedCompanyId
    ) invalid()
    val serverTime = json.instant("server_time_ms") ?: invalid()
    val rows = json.optJSONArray("positions") ?: invalid()
    // An oversized list rejects the whole response, while a bad row only skips that row.
    if (rows.length() > 10_000) invalid()

    val positions = buildList {
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            val serviceId = row.long("service_id")?.takeIf { it > 0 } ?: continue
            val membershipId = row.long("driver_membership_id")?.takeIf { it > 0 } ?: continue
            val plate = (row.opt("vehicle_plate") as? String)?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 30 && it.all { char -> char >= ' ' && char != '\u007F' } }
                ?: continue
            val driverName = (row.opt("driver_name") as? String)?.trim()?.take(180).orEmpty()
            val latitude = row.number("latitude")?.takeIf { it in -90.0..90.0 } ?: continue
            val longitude = row.number("longitude")?.takeIf { it in -180.0..180.0 } ?: continue
            val capturedAt = row.instant("captured_at_ms") ?: continue
            val receivedAt = row.isoInstant("received_at") ?: continue
            // The ISO and millisecond capture times must agree. Capture must be within 60 s ahead
            // of and 86,400 s (24 h) behind server time. Receipt may not precede capture by more
            // than 60 s.
            if (capturedAt != row.isoInstant("captured_at") ||
                capturedAt.isAfter(serverTime.plusSeconds(60)) ||
                capturedAt.isBefore(serverTime.minusSeconds(86_400)) ||
                receivedAt.isAfter(serverTime.plusSeconds(60)) ||
                receivedAt.isBefore(capturedAt.minusSeconds(60))
            ) continue
            val assignmentId = row.long("source_id")?.takeIf { it > 0 } ?: continue
            add(
                FleetLocation(
                    serviceId = serviceId,
                    sourceId = assignmentId,
                    driverMembershipId = membershipId,
                    driverName = driverName,
                    vehiclePlate = plate,
                    latitude = latitude,
                    longitude = longitude,
                    accuracyMeters = row.number("accuracy")?.takeIf { it in 0.0..250.0 },
                    heading = row.number("heading")?.takeIf { it in 0.0..360.0 },
                    speedMetersPerSecond = row.number("speed")?.takeIf { it in 0.0..100.0 },
                    capturedAt = capturedAt,
                    receivedAt = receivedAt
                )
            )
        }
    }
    return FleetLocationSnapshot(expectedCompanyId, serverTime, positions)
}
