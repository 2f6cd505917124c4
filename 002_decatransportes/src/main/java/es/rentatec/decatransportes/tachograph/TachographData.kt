/*
 * Turns a tachograph card download held in a byte array into a TachoOverview, and throws
 * TachoFormatException on any structural problem. read first checks for a vehicle-unit header and,
 * if there is none, splits the bytes with blocks into (fid, kind, payload) records. It then reads
 * the card type, holder identity and daily activity from blocks of one kind: 2 when a kind-2
 * 0x0501 block exists, otherwise 0. Problems that do not stop parsing are added to a shared
 * warnings list, which identity and text also write to, and encode writes blocks back in the same
 * five-byte-header layout.
 */
package es.rentatec.decatransportes.tachograph

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset

/**
 * Interpretación de descargas DDD de tarjeta. Se validan bloques, caracteres,
 * fechas y punteros; ninguna estructura inválida se interpreta como datos fiables.
 */
object TachographData {
    /**
     * Shared by read and blocks: 32 * 1024 * 1024 = 33,554,432 bytes.
     */
    const val MAX_BYTES = 32 * 1024 * 1024
    /**
     * A data block whose fid is in this set counts as complete in read even when no signature
     * block follows it.
     */
    private val unsignedFiles = setOf(0x0002, 0x0005, 0xC100, 0xC101, 0xC108, 0xC109, 0x050E)

    fun read(bytes: ByteArray): TachoOverview {
        // This check comes before the header test, so reading bytes[0] cannot go out of range.
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) throw TachoFormatException("Archivo vacío o mayor de 32 MiB.")
        // Archivo de la unidad del vehículo: solo se reconoce su cabecera, sin analizar el contenido.
        if (bytes.size >= 2 && (bytes[0].toInt() and 0xFF == 0x76) &&
            (bytes[1].toInt() and 0xFF in setOf(0x00, 0x01, 0x21, 0x31))) {
            // No content is read from a vehicle file, so identity, blocks and days stay empty and
            // only the two warnings are returned.
            if (bytes.size < 64) throw TachoFormatException("Cabecera de vehículo demasiado corta.")
            return TachoOverview(
                type = "Unidad del vehículo · archivo sin analizar",
                generation = "No determinada",
                identity = null,
                blocks = emptyList(),
                days = emptyList(),
                warnings = listOf(
                    "Solo se reconoce la cabecera del archivo del vehículo. Estructura, contenido y firmas no comprobados.",
                    "La descarga de la memoria del autocar requiere el equipo y autorización correspondientes; no se obtiene de la tarjeta del conductor.",
                ),
            )
        }
        // Any header, duplicate or signature-order error raised by blocks stops read before any
        // data is interpreted.
        val blocks = blocks(bytes)
        val warnings = mutableListOf(
            "Las firmas y los certificados se conservan, pero no se verifican criptográficamente.",
            "Resumen informativo en UTC. No calcula infracciones, descansos legales, nóminas ni disponibilidad para conducir.",
        )

        // When both kind 0 and kind 2 application blocks are present, kind 2 wins, and every later
        // lookup by appKind uses it.
        val g2 = blocks.any { it.fid == 0x0501 && it.kind == 2 }
        val appKind = if (g2) 2 else 0
        val app = blocks.firstOrNull { it.fid == 0x0501 && it.kind == appKind }
            ?: throw TachoFormatException("No aparece la identificación de una aplicación de tacógrafo reconocida.")
        // Reading byte 0 is safe because blocks rejects zero-length payloads; only value 1
        // continues, 4 gets its own message and every other value gets the generic rejection.
        when (app.bytes[0].toInt() and 0xFF) {
            1 -> Unit
            4 -> throw TachoFormatException("Es una tarjeta de empresa, no una tarjeta de conductor. Esta tarjeta autoriza la descarga, pero no contiene las horas de conducción y descanso ni sustituye la memoria del vehículo. Conserva el original aparte e importa las descargas de conductores y vehículos.")
            else -> throw TachoFormatException("Este archivo no es una tarjeta de conductor. Las tarjetas de taller y control no contienen la actividad de conductor necesaria para esta revisión. Para consultar un vehículo, importa la descarga original de su memoria.")
        }
        if (app.bytes.size < 10) throw TachoFormatException("La identificación de la tarjeta de conductor está incompleta.")

        val identityBlock = blocks.firstOrNull { it.fid == 0x0520 && it.kind == appKind }
            ?: throw TachoFormatException("Falta el bloque de identificación del titular.")
        // Only the block of the selected kind feeds the returned identity; identity throws unless
        // it is exactly 143 bytes long.
        val identity = identity(identityBlock.bytes, warnings)
        val g1Identity = blocks.firstOrNull { it.fid == 0x0520 && it.kind == 0 }
        // The kind-0 identity gets a throwaway warnings list so its messages are not added twice,
        // and only number and issuingState are compared.
        if (g2 && g1Identity != null) {
            val other = identity(g1Identity.bytes, mutableListOf())
            if (other.number != identity.number || other.issuingState != identity.issuingState) {
                throw TachoFormatException("Los bloques de generaciones distintas no corresponden a la misma tarjeta y país emisor.")
            }
        }

        // A block counts as unsigned when its isSignature is false, its fid is not exempt and no
        // block has the same fid with kind + 1; for example (0x0504, 0) needs (0x0504, 1).
        val signatureOk = blocks.none { !it.isSignature && !unsignedFiles.contains(it.fid) &&
            blocks.none { s -> s.fid == it.fid && s.kind == it.kind + 1 } }
        // The count repeats the same predicate so the message gives the number of unsigned blocks.
        if (!signatureOk) warnings.add("${blocks.count { !it.isSignature && !unsignedFiles.contains(it.fid) && blocks.none { s -> s.fid == it.fid && s.kind == it.kind + 1 } }} bloques no contienen firma adjunta; la copia puede estar incompleta.")

        val activityBlock = blocks.firstOrNull { it.fid == 0x0504 && it.kind == appKind }
        // Missing activity only adds a warning; only TachoFormatException from activities is
        // turned into a warning, so other exceptions still propagate.
        val days: List<TachoDay> = if (activityBlock == null) {
            warnings.add("El archivo no contiene actividad de la generación seleccionada.")
            emptyList()
        } else {
            try { activities(activityBlock.bytes) } catch (e: TachoFormatException) {
                warnings.add("No se muestra la actividad porque su estructura no es interpretable: ${e.message}")
                emptyList()
            }
        }
        if (days.isNotEmpty()) warnings.add(
            "El último tramo del día más reciente queda abierto: no se inventa su duración. " +
                "Las entradas manuales conocidas se conservan; los demás tramos sin tarjeta quedan sin interpretar.",
        )
        // activities marks a manual entry as UNKNOWN when its raw activity is DRIVE, and this
        // warning reports that case.
        if (days.any { day -> day.segments.any { it.manualEntry && it.activity == TachoActivity.UNKNOWN } }) {
            warnings.add("Se ha encontrado una entrada manual de actividad no permitida o incoherente; se conserva como desconocida y requiere revisión.")
        }
        // For G2, the version depends only on whether a kind-2 block with fid 0x0525 exists.
        val version = if (!g2) "G1" else if (blocks.any { it.fid == 0x0525 && it.kind == 2 }) "G2 · versión 2" else "G2 · versión 1"
        return TachoOverview("Tarjeta del conductor", version, identity, blocks, days, warnings)
    }

    /**
     * Big-endian unsigned; bytes 0x01 0x2C at p give 300.
     */
    fun u16(bytes: ByteArray, p: Int): Int {
        if (p < 0 || p + 2 > bytes.size) throw TachoFormatException("Campo de dos bytes incompleto.")
        return ((bytes[p].toInt() and 0xFF) shl 8) or (bytes[p + 1].toInt() and 0xFF)
    }

    /**
     * Returns a Long, so values of 2^31 or more stay positive.
     */
    private fun u32(bytes: ByteArray, p: Int): Long {
        if (p < 0 || p + 4 > bytes.size) throw TachoFormatException("Campo de fecha incompleto.")
        return (0..3).fold(0L) { acc, i -> (acc shl 8) or (bytes[p + i].toLong() and 0xFF) }
    }

    /** Fecha UTC de un campo de cuatro bytes; vacía si el campo no está informado. */
    fun date(bytes: ByteArray, p: Int): String {
        val value = u32(bytes, p)
        // Both 0 and 0xFFFFFFFF mean "not set" and give "", so callers never see 1970-01-01 for an
        // empty field.
        if (value == 0L || value == 0xFFFFFFFFL) return ""
        return Instant.ofEpochSecond(value).atZone(ZoneOffset.UTC).toLocalDate().toString()
    }

    /**
     * Each block has a 2-byte fid, a 1-byte kind and a 2-byte length, followed by that many
     * payload bytes; for example, 05 04 00 00 10 plus 16 bytes gives fid 0x0504, kind 0, and the
     * next header at pos + 21.
     */
    fun blocks(bytes: ByteArray): List<TachoBlock> {
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) throw TachoFormatException("Archivo vacío o mayor de 32 MiB.")
        val out = mutableListOf<TachoBlock>()
        val seen = mutableSetOf<Pair<Int, Int>>()
        var pos = 0
        while (pos < bytes.size) {
            if (bytes.size - pos < 5) throw TachoFormatException("Cabecera DDD incompleta en la posición $pos.")
            val fid = u16(bytes, pos); val kind = bytes[pos+2].toInt() and 0xFF
            val len = u16(bytes, pos+3)
            // The length must fit in the bytes that remain after this header, which rejects
            // truncated files; 0xFFFF is refused, in line with encode's limit of 65534.
            if (kind !in 0..3 || len == 0 || len == 0xFFFF || len > bytes.size - pos - 5) {
                throw TachoFormatException("Bloque DDD inválido o truncado en la posición $pos.")
            }
            // Each (fid, kind) pair may appear only once in a file.
            if (!seen.add(fid to kind)) throw TachoFormatException("Bloque duplicado: no se mezclan descargas distintas en un solo archivo.")
            // Odd kinds must directly follow the even kind of the same fid: kind 1 after kind 0,
            // and kind 3 after kind 2.
            if (kind == 1 || kind == 3) {
                val previous = out.lastOrNull()
                if (previous == null || previous.fid != fid || previous.kind != kind - 1) {
                    throw TachoFormatException("Firma sin su bloque de datos inmediatamente anterior.")
                }
            }
            out += TachoBlock(fid, kind, bytes.copyOfRange(pos + 5, pos + 5 + len))
            // The check runs after the block is added, so the 513th block throws.
            if (out.size > 512) throw TachoFormatException("Demasiados bloques para una descarga de tarjeta.")
            pos += 5 + len
        }
        return out
    }

    /**
     * Writes each block with the same header layout that blocks reads; a block that breaks the
     * require throws IllegalArgumentException, not TachoFormatException.
     */
    fun encode(blocks: List<TachoBlock>): ByteArray = ByteArrayOutputStream().use { out ->
        blocks.forEach { b ->
            require(b.kind in 0..3 && b.fid in 0x0000..0xFFFF && b.bytes.size in 1..65534)
            out.write(b.fid ushr 8); out.write(b.fid and 0xFF); out.write(b.kind)
            out.write(b.bytes.size ushr 8); out.write(b.bytes.size and 0xFF); out.write(b.bytes)
        }
        out.toByteArray()
    }

    /**
     * Returns 64 lowercase hex characters, two for each digest byte.
     */
    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Fixed offsets: the 16-byte number at 1 has no encoding byte; validFrom is at 57 and
     * validUntil at 61; surname at 65 and first names at 101 each start with an encoding byte
     * followed by 35 characters.
     */
    private fun identity(b: ByteArray, warnings: MutableList<String>): CardIdentity {
        if (b.size != 143) throw TachoFormatException("Identificación de conductor de longitud no reconocida (${b.size}).")
        // 0 and 0xFF are both treated as unset and give a null issuingState.
        val issuing = (b[0].toInt() and 0xFF).takeIf { it != 0 && it != 0xFF }
        if (issuing == null) warnings.add("País emisor no informado en la identificación: no se vincula automáticamente con otra tarjeta.")
        return CardIdentity(
            number = text(b, warnings, 1, 16, false),
            surname = text(b, warnings, 65, 35, true),
            firstNames = text(b, warnings, 101, 35, true),
            validFrom = date(b, 57),
            validUntil = date(b, 61),
            issuingState = issuing,
        )
    }

    /** Recorre el área circular de actividad diaria desde el registro más antiguo hasta el más reciente. */
    fun activities(data: ByteArray): List<TachoDay> {
        // The first four bytes hold two u16 offsets, oldest and newest, into the circular area
        // that follows them.
        if (data.size < 4) throw TachoFormatException("Cabecera de actividad incompleta.")
        val areaSize = data.size - 4
        // An empty or all-zero area means no records and gives an empty list, not an error.
        if (areaSize == 0 || data.drop(4).all { it.toInt() == 0 }) return emptyList()
        val oldest = u16(data, 0); val newest = u16(data, 2)
        if (oldest !in 0 until areaSize || newest !in 0 until areaSize) {
            throw TachoFormatException("Punteros fuera del área de actividad.")
        }
        val days = mutableListOf<TachoDay>(); val visited = mutableSetOf<Int>()
        var pos = oldest; var previousLength: Int? = null; var consumed = 0
        // The loop ends normally only through the return at newest; revisiting an offset ends the
        // loop and leads to the throw below.
        while (visited.add(pos)) {
            if (visited.size > 4000) throw TachoFormatException("Bucle en el archivo de actividad.")
            // area wraps reads modulo areaSize, so a record may start near the end of the area and
            // continue at its beginning.
            val meta = area(data, areaSize, pos, 12)
            val length = u16(meta, 2)
            // Record header: previous length (u16 at 0), own length (u16 at 2), date (u32 at 4)
            // and distance (u16 at 10), followed by 2-byte change words; consumed stops the walk
            // from covering more than one full pass of the area.
            if (length < 12 || length > areaSize || (length - 12) % 2 != 0 || consumed + length > areaSize) {
                throw TachoFormatException("Longitud de actividad diaria inválida.")
            }
            // The first record's previous-length field is never checked.
            if (previousLength != null && u16(meta, 0) != previousLength) throw TachoFormatException("Enlace entre jornadas incoherente.")
            val unix = u32(meta, 4)
            // The date must be exactly midnight UTC.
            if (unix == 0L || unix % 86_400L != 0L) throw TachoFormatException("Fecha diaria inválida (UTC).")
            val day = Instant.ofEpochSecond(unix).atZone(ZoneOffset.UTC).toLocalDate()
            // Dates must fall in 2000–2100 and rise strictly from one record to the next.
            if (day.year !in 2000..2100 || days.isNotEmpty() && !day.isAfter(days.last().date)) throw TachoFormatException("Orden de jornadas inválido.")
            val record = area(data, areaSize, pos, length)
            // Change word: the low 11 bits are the minute and bits 11–12 the activity index, while
            // bits 13 and 14 set the flags; for example, 0x0B3C gives minute 828 (13:48), activity
            // index 1 and bit 13 clear.
            val changes = (12 until length step 2).map {
                val value = u16(record, it)
                val minute = value and 0x7FF
                val insertedByReader = value and 0x2000 == 0
                val manualEntryBit = value and 0x4000 != 0
                val manualEntry = !insertedByReader && manualEntryBit
                val rawActivity = TachoActivity.entries[(value ushr 11) and 3]
                // Sin tarjeta insertada solo se conservan las entradas manuales distintas de conducción.
                val activity = when {
                    insertedByReader -> rawActivity
                    manualEntry && rawActivity != TachoActivity.DRIVE -> rawActivity
                    else -> TachoActivity.UNKNOWN
                }
                if (minute !in 0 until 1440) throw TachoFormatException("Minuto de actividad fuera de rango.")
                // valueOutOfStandard is set only when bit 13 is clear and bit 14 is set.
                SegmentedMarker(minute, activity, insertedByReader, insertedByReader && manualEntryBit, manualEntry)
            }
            // The first change must be at minute 0; equal minutes are allowed, but decreasing ones
            // are not.
            if (changes.isNotEmpty() && (changes.first().minute != 0 || changes.zipWithNext().any { (a, b) -> a.minute > b.minute })) {
                throw TachoFormatException("Cambios de actividad fuera de orden o sin estado inicial.")
            }
            val segments = changes.mapIndexed { i, c ->
                val end = changes.getOrNull(i + 1)?.minute ?: if (pos == newest) null else 1440
                ActivitySegment(c.minute, end, c.activity, c.insertedByReader, c.valueOutOfStandard, c.manualEntry)
            }
            // 0xFFFF marks the distance as absent.
            val kilometres = u16(meta, 10).takeIf { it != 0xFFFF }
            days += TachoDay(day, kilometres, segments)
            if (pos == newest) return days
            // The next record starts right after this one, wrapped into the area.
            previousLength = length; consumed += length; pos = (pos + length) % areaSize
        }
        throw TachoFormatException("Bucle en el archivo de actividad.")
    }

    /**
     * There is no range check, so hhmm(90) gives "01:30" and hhmm(1440) gives "24:00".
     */
    fun hhmm(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)
    private fun text(bytes: ByteArray, warnings: MutableList<String>, pos: Int, declaredLength: Int, prefixedByEncoding: Boolean): String {
        // Only fields with an encoding byte use it to pick ISO-8859-N; the card number is always
        // read as ISO-8859-1.
        val charset = if (!prefixedByEncoding) Charsets.ISO_8859_1 else {
            val encoding = bytes[pos].toInt() and 0xFF
            if (encoding !in setOf(1, 2, 3, 5, 7, 9, 13, 15, 16)) {
                warnings.add("El nombre usa una codificación no admitida (${encoding}); no se interpreta automáticamente.")
                return ""
            }
            // If the charset cannot be found, "" is returned without a warning.
            runCatching { Charset.forName("ISO-8859-$encoding") }.getOrElse { return "" }
        }
        val start = pos + if (prefixedByEncoding) 1 else 0
        // Leading and trailing bytes at or below space and ÿ padding are trimmed, control
        // characters are removed, and the result is cut to 80 characters.
        return String(bytes, start, declaredLength, charset)
            .trim { it <= ' ' || it == '\u00FF' }
            .filterNot { it.isISOControl() }.take(80)
    }
    /**
     * Copies length bytes starting at pos inside the area, skipping the four pointer bytes and
     * wrapping past the end.
     */
    private fun area(data: ByteArray, size: Int, pos: Int, length: Int) =
        ByteArray(length) { i -> data[4 + ((pos + i) % size)] }

    /**
     * Holds one decoded change before its end minute is known; it becomes an ActivitySegment
     * afterwards.
     */
    private data class SegmentedMarker(
        val minute: Int,
        val activity: TachoActivity,
        val insertedByReader: Boolean,
        val valueOutOfStandard: Boolean,
        val manualEntry: Boolean,
    )
}
