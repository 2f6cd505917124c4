/*
 * Validates and normalises a vehicle sale listing: a draft's text, price, year, mileage and
 * contact fields are checked into a list of Spanish error messages, and photos are inspected or
 * rebuilt. A chosen JPG or PNG file goes through prepareMarketplacePhoto. It decodes the file with
 * subsampling via readMarketplaceImage, rotates it by the orientation marketplaceExifOrientation
 * finds in the raw bytes, scales it to at most 1920 pixels on the long side and re-encodes it as
 * JPEG. validateMarketplaceWebp checks WebP bytes only for structure, without decoding them. Photo
 * URLs are accepted only when they name one image file in the uploads path of the fixed
 * marketplace host.
 */
package es.rentatec.decatransportes.model

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.net.URI
import java.time.Year
import javax.imageio.ImageIO

import kotlin.math.roundToInt
import kotlin.text.Charsets

internal const val MARKETPLACE_MAX_PHOTOS = 8

/**
 * Cap of 8 MiB on the JPEG that prepareMarketplacePhoto produces; a larger result is rejected, not
 * compressed again.
 */
internal const val MARKETPLACE_MAX_PHOTO_BYTES = 8 * 1024 * 1024

/**
 * Returns null unless the parsed price is above zero and at most 9,999,999,999.99. Ordinary and
 * no-break spaces are stripped first, so "85 000,00" reads like "85000,00".
 */
internal fun marketplacePrice(value: String): BigDecimal? {
    val clean = value.trim().replace(" ", "").replace("\u00A0", "")
    // Patterns are tried in order, so "1.23" is 1.23 through the plain dot pattern, while "1.234"
    // fails both plain patterns and becomes 1234 as grouped thousands; "85.000,00" becomes
    // "85000.00".
    val normalized = when {
        clean.matches(Regex("""[0-9]+(?:,[0-9]{1,2})?""")) -> clean.replace(',', '.')
        clean.matches(Regex("""[0-9]+(?:\.[0-9]{1,2})?""")) -> clean
        clean.matches(Regex("""[0-9]{1,3}(?:\.[0-9]{3})+(?:,[0-9]{1,2})?""")) ->
            clean.replace(".", "").replace(',', '.')
        else -> return null
    }
    return normalized.toBigDecimalOrNull()?.takeIf {
        it > BigDecimal.ZERO && it <= BigDecimal("9999999999.99")
    }
}

/**
 * Collects every problem instead of stopping at the first, so an empty list means the draft
 * passed. With editing set, the year is mandatory and the seller name and contact checks are
 * skipped.
 */
fun validateMarketplaceDraft(
    draft: MarketplaceDraft,
    editing: Boolean = false
): List<String> {
    val errors = mutableListOf<String>()
    if (draft.type !in setOf("bus", "car")) errors += "Selecciona autocar/autobús o coche."
    // Appends one error per field when the trimmed length falls outside min..max, or when the raw
    // value holds a control character other than newline, carriage return or tab. A min of 0 lets
    // a field stay blank.
    fun text(value: String, label: String, max: Int, min: Int = 1) {
        val trimmed = value.trim()
        if (trimmed.length !in min..max || value.any {
                it == '\u0000' || (it.code < 32 && it != '\n' && it != '\r' && it != '\t')
            }
        ) errors += "$label: indica entre $min y $max caracteres."
    }
    text(draft.title, "Título", 180, 6)
    text(draft.brand, "Marca", 80)
    text(draft.model, "Modelo", 80)
    text(draft.fuel, "Combustible", 40)
    text(draft.transmission, "Cambio", 40, 0)
    text(draft.province, "Provincia", 80)
    text(draft.town, "Localidad", 80)
    text(draft.description, "Descripción", 12_000, 0)
    if (marketplacePrice(draft.price) == null) {
        errors += "Indica un precio válido mayor que cero (por ejemplo, 85.000,00)."
    }
    // The upper bound moves with the clock: it is the current year plus one.
    if (editing || draft.year.isNotBlank()) {
        val year = draft.year.toIntOrNull()
        if (year == null || year < 1950 || year > Year.now().value + 1) {
            errors += "Indica un año entre 1950 y ${Year.now().value + 1}."
        }
    }
    if (draft.kilometres.isNotBlank()) {
        // Parsed as Long so values above Int.MAX_VALUE reach the range test; non-numeric text, or
        // text beyond Long, yields null and the same error.
        val km = draft.kilometres.toLongOrNull()
        if (km == null || km < 0 || km > Int.MAX_VALUE) {
            errors += "Los kilómetros deben ser un número entero igual o mayor que cero."
        }
    }
    if (!editing) {
        text(draft.sellerName, "Nombre del vendedor", 120)
        text(draft.phone, "Teléfono", 40, 6)
        text(draft.whatsapp, "WhatsApp", 40, 0)
        text(draft.email, "Correo", 120, 0)
        if (!draft.allowCalls && !draft.allowWhatsapp && !draft.allowEmail) {
            errors += "Activa al menos una forma de contacto."
        }
        // Only digits count, so "+34 600 11 22 33" has 11 digits and passes the 6..15 range.
        val phoneDigits = draft.phone.count(Char::isDigit)
        if (phoneDigits !in 6..15) {
            errors += "Revisa el teléfono de contacto, incluido el prefijo del país."
        }
        if (draft.allowWhatsapp) {
            // A blank WhatsApp number falls back to the phone, whose digits are then checked.
            val whatsapp = draft.whatsapp.ifBlank { draft.phone }
            val whatsappDigits = whatsapp.count(Char::isDigit)
            if (whatsappDigits !in 6..15) {
                errors += "Indica un teléfono de WhatsApp válido."
            }
        }
        // A typed address is checked even when e-mail contact is off.
        if (draft.allowEmail || draft.email.isNotBlank()) {
            if (!draft.email.trim().matches(Regex("""[^\s@]+@[^\s@]+\.[^\s@]+"""))) {
                errors += "Indica un correo de contacto válido."
            }
        }
    }
    return errors.toList()
}

private fun exifByte(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xFF

/**
 * Reads an unsigned number of length bytes in the byte order the TIFF header declared. It returns
 * null rather than read outside the TIFF data of the current segment. Bytes 2A 00 give 42
 * little-endian and 10752 big-endian.
 */
private fun exifNumber(
    tiffStart: Int,
    segmentEnd: Int,
    littleEndian: Boolean,
    bytes: ByteArray,
    index: Int,
    length: Int
): Long? {
    if (index < tiffStart || index + length > segmentEnd) return null
    return (0 until length).fold(0L) { value, offset ->
        value or (exifByte(bytes, index + offset).toLong() shl
            (if (littleEndian) offset * 8 else (length - offset - 1) * 8))
    }
}

/** Reads the EXIF orientation tag of a JPEG image, returning 1 when it is missing or invalid. */
fun marketplaceExifOrientation(bytes: ByteArray): Int {
    // Input that does not start with the JPEG start-of-image marker counts as having no
    // orientation.
    if (bytes.size < 4 || exifByte(bytes, 0) != 0xFF || exifByte(bytes, 1) != 0xD8) return 1
    var index = 2
    while (index + 1 < bytes.size) {
        if (exifByte(bytes, index) != 0xFF) return 1
        // Skips fill bytes, so runs of 0xFF before a marker are tolerated.
        while (index < bytes.size && exifByte(bytes, index) == 0xFF) index++
        if (index >= bytes.size) return 1
        val marker = exifByte(bytes, index++)
        // The search stops at end of image or start of scan, since metadata segments come before
        // the compressed data.
        if (marker == 0xD9 || marker == 0xDA) return 1
        // Standalone markers have no length field, so the walk moves on to the next marker.
        if (marker == 0x01 || marker in 0xD0..0xD7) continue
        if (marker == 0 || marker == 0xD8 || index + 2 > bytes.size) return 1
        // The big-endian length counts its own two bytes, so a length of 16 leaves 14 payload
        // bytes.
        val length = ((exifByte(bytes, index) shl 8) or exifByte(bytes, index + 1))
        if (length < 2 || index + length > bytes.size) return 1
        val segmentEnd = index + length
        val segmentStart = index + 2
        // The 14-byte minimum covers the 6-byte identifier checked here plus the 8-byte TIFF
        // header.
        if (marker == 0xE1 && segmentEnd - segmentStart >= 14 &&
            exifByte(bytes, segmentStart) == 0x45 &&
            exifByte(bytes, segmentStart + 1) == 0x78 &&
            exifByte(bytes, segmentStart + 2) == 0x69 &&
            exifByte(bytes, segmentStart + 3) == 0x66 &&
            exifByte(bytes, segmentStart + 4) == 0 &&
            exifByte(bytes, segmentStart + 5) == 0
        ) {
            val tiffStart = segmentStart + 6
            val littleEndian = when {
                exifByte(bytes, tiffStart) == 0x49 && exifByte(bytes, tiffStart + 1) == 0x49 -> true
                exifByte(bytes, tiffStart) == 0x4D && exifByte(bytes, tiffStart + 1) == 0x4D -> false
                else -> return 1
            }
            if (exifNumber(tiffStart, segmentEnd, littleEndian, bytes, tiffStart + 2, 2) != 42L) return 1
            val firstOffset = exifNumber(tiffStart, segmentEnd, littleEndian, bytes, tiffStart + 4, 4)
                ?: return 1
            // The offset is relative to the TIFF header and must lie past its 8 bytes, with room
            // for the 2-byte entry count.
            if (firstOffset < 8 || firstOffset > segmentEnd - tiffStart - 2) return 1
            val directory = tiffStart + firstOffset.toInt()
            val entries = exifNumber(tiffStart, segmentEnd, littleEndian, bytes, directory, 2)
                ?: return 1
            // Each entry is 12 bytes, followed by a 4-byte next-directory offset. The whole
            // directory must fit in the segment, with at most 4096 entries.
            if (entries > 4_096 || directory + 2L + entries * 12L + 4L > segmentEnd) return 1
            repeat(entries.toInt()) { entry ->
                val base = directory + 2 + entry * 12
                // Only the first directory is scanned. The orientation entry must be one 16-bit
                // value, read from the start of its value field; values outside 1..8 give 1.
                if (exifNumber(tiffStart, segmentEnd, littleEndian, bytes, base, 2) == 0x0112L) {
                    val type = exifNumber(tiffStart, segmentEnd, littleEndian, bytes, base + 2, 2)
                    val count = exifNumber(tiffStart, segmentEnd, littleEndian, bytes, base + 4, 4)
                    if (type != 3L || count != 1L) return 1
                    return exifNumber(tiffStart, segmentEnd, littleEndian, bytes, base + 8, 2)
                        ?.toInt()
                        ?.takeIf { it in 1..8 } ?: 1
                }
            }
            // The first matching segment decides the result, so later segments are not searched.
            return 1
        }
        index = segmentEnd
    }
    return 1
}

/**
 * Returns a new ARGB image that undoes the given orientation, or the same image for any value
 * outside 2..8. Orientations 5 to 8 swap width and height. For 6, source (x, y) lands at
 * (sourceHeight - 1 - y, x): on a 4x2 source, pixel (3, 0) lands at (1, 3) of a 2x4 result.
 */
fun orientMarketplaceImage(
    image: BufferedImage,
    orientation: Int
): BufferedImage {
    if (orientation !in 2..8) return image
    val sourceWidth = image.width
    val sourceHeight = image.height
    val swapsAxes = orientation in 5..8
    val targetWidth = if (swapsAxes) sourceHeight else sourceWidth
    val targetHeight = if (swapsAxes) sourceWidth else sourceHeight
    // width*height stays the same when the axes swap, so output can be sized from input.
    val input = image.getRGB(0, 0, sourceWidth, sourceHeight, null, 0, sourceWidth)
    val output = IntArray(input.size)
    for (y in 0 until sourceHeight) {
        for (x in 0 until sourceWidth) {
            val targetX = when (orientation) {
                2, 3 -> sourceWidth - 1 - x
                4 -> x
                5, 8 -> y
                else -> sourceHeight - 1 - y
            }
            val targetY = when (orientation) {
                2 -> y
                3, 4 -> sourceHeight - 1 - y
                5, 6 -> x
                else -> sourceWidth - 1 - x
            }
            output[targetY * targetWidth + targetX] = input[y * sourceWidth + x]
        }
    }
    return BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB).also {
        it.setRGB(0, 0, targetWidth, targetHeight, output, 0, targetWidth)
    }
}

private fun webpByte(bytes: ByteArray, index: Int): Int = bytes[index].toInt() and 0xFF

/**
 * Throws IllegalArgumentException when the requested bytes run past the array.
 */
private fun littleEndianValue(bytes: ByteArray, index: Int, length: Int): Long {
    require(index >= 0 && index + length <= bytes.size) { "Cabecera WebP incompleta." }
    return (0 until length).fold(0L) { value, offset ->
        value or (webpByte(bytes, index + offset).toLong() shl (offset * 8))
    }
}

/**
 * Picks the first ImageIO reader that recognises the bytes and rejects sizes over 16,384 per side
 * or 40 million pixels before decoding. The subsampling step is ceil(longSide / 1920): 4000 pixels
 * give step 3 and about 1334 pixels, while 1920 gives 1.
 */
fun readMarketplaceImage(bytes: ByteArray): BufferedImage {
    ImageIO.createImageInputStream(ByteArrayInputStream(bytes))?.use { input ->
        val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull()
            ?: throw IllegalArgumentException("Formato de imagen no compatible. Usa JPG o PNG.")
        try {
            reader.setInput(input)
            val width = reader.getWidth(0)
            val height = reader.getHeight(0)
            require(width in 1..16_384 && height in 1..16_384 &&
                width.toLong() * height <= 40_000_000L) {
                "La imagen supera las dimensiones admitidas."
            }
            val scale = ((maxOf(width, height) + 1_919) / 1_920).coerceAtLeast(1)
            return reader.read(0, reader.defaultReadParam.apply {
                setSourceSubsampling(scale, scale, 0, 0)
            }) ?: error("No se pudo decodificar la imagen.")
        } finally {
            // Runs after a normal return as well as after a failed check or decode.
            reader.dispose()
        }
    }
    throw IllegalArgumentException("No se pudo leer la imagen.")
}

/** Re-encodes a selected image as a smaller JPEG without preserving its metadata. */
internal fun prepareMarketplacePhoto(file: File): MarketplacePhoto = run {
    // The length check runs before reading. The read is still capped one byte past 20 MiB, so the
    // second check catches a file that grows in between.
    require(
        file.isFile &&
            file.length() in 1..20_971_520
    ) { "La foto debe ser JPG o PNG y ocupar menos de 20 MB." }
    require(file.extension.lowercase() in setOf("jpg", "jpeg", "png")) {
        "Selecciona fotografías JPG o PNG."
    }
    val bytes = file.inputStream().use { it.readNBytes(20_971_521) }
    require(bytes.size <= 20_971_520) { "La foto supera 20 MB." }
    val decoded = readMarketplaceImage(bytes)
    // Orientation comes from the original bytes; PNG or an untagged JPEG yields 1 and is left
    // unrotated.
    val image = orientMarketplaceImage(decoded, marketplaceExifOrientation(bytes))
    // Scale stays 1 when the long side is at most 1920; 3840x2160 would become 1920x1080.
    val scale = minOf(1.0, 1_920.0 / maxOf(image.width, image.height))
    val prepared = BufferedImage(
        (image.width * scale).roundToInt().coerceAtLeast(1),
        (image.height * scale).roundToInt().coerceAtLeast(1),
        BufferedImage.TYPE_INT_RGB
    )
    // The opaque RGB target is filled white first, so transparent PNG areas come out white.
    val graphics = prepared.createGraphics()
    graphics.color = Color.WHITE
    graphics.fillRect(0, 0, prepared.width, prepared.height)
    graphics.setRenderingHint(
        RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BICUBIC
    )
    graphics.drawImage(image, 0, 0, prepared.width, prepared.height, null)
    graphics.dispose()
    val output = ByteArrayOutputStream()
    // ImageIO.write returns false when no JPEG writer accepts the image.
    require(ImageIO.write(prepared, "jpg", output)) { "No se pudo preparar la fotografía." }
    val stored = output.toByteArray()
    require(stored.size in 1..MARKETPLACE_MAX_PHOTO_BYTES) {
        "La fotografía preparada supera 8 MB."
    }
    // The name and MIME type are fixed, whatever the source file was called.
    MarketplacePhoto("foto.jpg", "image/jpeg", stored)
}

/**
 * Throws IllegalArgumentException at the first structural problem. The RIFF size field must equal
 * the file size minus 8, and chunks are walked from offset 12.
 */
fun validateMarketplaceWebp(bytes: ByteArray) {
    require(bytes.size >= 20 && bytes.copyOfRange(0, 4).toString(Charsets.US_ASCII) == "RIFF" &&
        bytes.copyOfRange(8, 12).toString(Charsets.US_ASCII) == "WEBP") {
        "Imagen WebP no válida."
    }
    require(littleEndianValue(bytes, 4, 4) + 8L == bytes.size.toLong()) {
        "Contenedor WebP incompleto."
    }
    var cursor = 12
    var foundDimensions = false
    var vp8xDimensions: Pair<Long, Long>? = null
    while (cursor + 8 <= bytes.size) {
        val type = bytes.copyOfRange(cursor, cursor + 4).toString(Charsets.US_ASCII)
        val length = littleEndianValue(bytes, cursor + 4, 4)
        val data = cursor + 8
        // Each chunk has a 4-byte tag and a 4-byte little-endian length, and its data must fit in
        // the file.
        require(length >= 0 && data + length <= bytes.size) { "Bloque WebP incompleto." }
        var dimensions: Pair<Long, Long>? = null
        if (type == "VP8X") {
            require(length >= 10) { "Cabecera WebP no válida." }
            // Bit 0x02 of the extended-header flags marks an animation, which is refused.
            require((webpByte(bytes, data) and 0x02) == 0) {
                "Selecciona una fotografía WebP sin animación."
            }
            // Canvas sides are stored as 24-bit values minus one, hence the + 1.
            vp8xDimensions = Pair(
                littleEndianValue(bytes, data + 4, 3) + 1L,
                littleEndianValue(bytes, data + 7, 3) + 1L
            )
            dimensions = vp8xDimensions
        } else if (type == "VP8 ") {
            // A lossy bitstream must show its start code; each 14-bit side sits in a 16-bit field
            // whose top two bits are masked off.
            require(length >= 10 && webpByte(bytes, data + 3) == 0x9D &&
                webpByte(bytes, data + 4) == 0x01 && webpByte(bytes, data + 5) == 0x2A) {
                "Cabecera WebP no válida."
            }
            dimensions = Pair(
                littleEndianValue(bytes, data + 6, 2) and 0x3FFFL,
                littleEndianValue(bytes, data + 8, 2) and 0x3FFFL
            )
        } else if (type == "VP8L") {
            require(length >= 5 && webpByte(bytes, data) == 0x2F) {
                "Cabecera WebP no válida."
            }
            // Width - 1 sits in bits 0-13 and height - 1 in bits 14-27, so 99 + (49 shl 14) means
            // 100x50.
            val value = littleEndianValue(bytes, data + 1, 4)
            dimensions = Pair((value and 0x3FFFL) + 1L, ((value ushr 14) and 0x3FFFL) + 1L)
        } else require(type !in setOf("ANIM", "ANMF")) {
            "Selecciona una fotografía WebP sin animación."
        }
        dimensions?.let {
            // Each side is capped at 8192 and the area at 16 million, so 8192x8192 fails on area.
            require(it.first in 1..8_192L && it.second in 1..8_192L &&
                it.first * it.second <= 16_000_000L) {
                "La imagen WebP supera las dimensiones admitidas."
            }
            // Bitstream sizes must match a canvas declared by an earlier extended header. Only
            // bitstream chunks set foundDimensions, so a file with just an extended header fails
            // at the end.
            if (type !in setOf("VP8X") && vp8xDimensions?.let { canvas -> canvas != it } == true) {
                throw IllegalArgumentException("Las dimensiones WebP no coinciden con su cabecera.")
            }
            if (type != "VP8X") foundDimensions = true
        }
        // Chunk data is padded to even length, so a 5-byte chunk advances the cursor by 8 + 5 + 1
        // = 14.
        cursor = (data + length + (length and 1L)).toInt()
    }
    // Leftover bytes too short for a chunk header leave the cursor short of the end and fail here.
    require(cursor == bytes.size && foundDimensions) { "La imagen WebP no contiene dimensiones válidas." }
}

/**
 * Returns the ASCII URL string, or null on any rejection, including URI parse errors caught by
 * runCatching. Leading-slash paths and bare names are resolved against the fixed host, so abc.jpg
 * gets path /abc.jpg, which then fails the uploads-path test.
 */
fun safeMarketplacePhotoUrl(value: String): String? = runCatching {
    val candidate = value.trim()
    if (candidate.isEmpty() || candidate.contains('\\')) return@runCatching null
    val uri = URI(when {
        candidate.startsWith("/") -> "https://marketplace.example$candidate"
        ':' !in candidate && !candidate.startsWith("//") -> "https://marketplace.example/$candidate"
        else -> candidate
    })
    // A missing host fails the case-insensitive comparison.
    if (uri.scheme != "https" || !uri.host.equals("marketplace.example", true) || uri.userInfo != null ||
        uri.port !in setOf(-1, 443) || uri.fragment != null || uri.query != null
    ) return@runCatching null
    val path = uri.path ?: return@runCatching null
    // The path must name one file directly inside the uploads directory; further slashes, dot-dot
    // and any percent-encoding are refused.
    if (!path.startsWith("/api/ventas/uploads/") ||
        path.substringAfter("/api/ventas/uploads/").contains('/') ||
        ".." in path || '%' in path
    ) return@runCatching null
    // Lowercasing makes the extension check case-insensitive, so PHOTO.JPG passes.
    if (!path.lowercase().matches(Regex(""".*\.(jpg|jpeg|png|webp)$"""))) return@runCatching null
    uri.toASCIIString()
}.getOrNull()

fun marketplaceListingUrl(id: Long): String {
    // Zero or negative ids throw IllegalArgumentException.
    require(id > 0)
    return "https://marketplace.example/market.php?tab=buy&view=$id"
}
