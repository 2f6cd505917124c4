/*
 * Builds a driver-card download from a map of days to activity changes. It packs an identity block
 * and a chained activity area, then hands the blocks to TachographData.encode. Each data block is
 * followed by a block with the same id, marked 1, holding 128 zero bytes.
 */
package es.rentatec.decatransportes.tachograph

import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZoneOffset

/** Builds driver-card downloads in the block layout TachographData.read accepts. */
internal object TachoTestCards {
    const val NUMBER = "E000000012345600"

    fun card(
        days: Map<LocalDate, List<Pair<Int, TachoActivity>>>,
        number: String = NUMBER,
        surname: String = "GARCIA",
        forename: String = "ANA",
    ): ByteArray {
        val identity = ByteArray(143) { 0x20 }
        identity[0] = 17
        number.toByteArray(Charsets.ISO_8859_1).copyInto(identity, 1)
        put(identity, 57, 4, LocalDate.of(2020, 1, 1).atStartOfDay().toEpochSecond(ZoneOffset.UTC))
        put(identity, 61, 4, LocalDate.of(2035, 1, 1).atStartOfDay().toEpochSecond(ZoneOffset.UTC))
        identity[65] = 1; surname.toByteArray(Charsets.ISO_8859_1).copyInto(identity, 66)
        identity[101] = 1; forename.toByteArray(Charsets.ISO_8859_1).copyInto(identity, 102)
        val records = ByteArrayOutputStream()
        var previous = 0
        var newest = 0
        // Days are sorted, so records run oldest first. newest ends as the byte offset of the last
        // record, and each record begins with the previous record's length.
        days.toSortedMap().forEach { (date, changes) ->
            val record = ByteArray(12 + changes.size * 2)
            put(record, 0, 2, previous.toLong()); put(record, 2, 2, record.size.toLong())
            put(record, 4, 4, date.atStartOfDay().toEpochSecond(ZoneOffset.UTC)); put(record, 10, 2, 120)
            // Each change packs the minute into the low 11 bits and the activity ordinal above
            // them: minute 480 with ordinal 1 gives 480 + 2048 = 2528.
            changes.forEachIndexed { i, (minute, activity) -> put(record, 12 + i * 2, 2, (minute or (activity.ordinal shl 11)).toLong()) }
            newest = records.size(); previous = record.size; records.write(record)
        }
        val area = ByteArray(4).also { put(it, 2, 2, newest.toLong()) } + records.toByteArray()
        fun signed(fid: Int, bytes: ByteArray) = listOf(TachoBlock(fid, 0, bytes), TachoBlock(fid, 1, ByteArray(128)))
        return TachographData.encode(
            signed(0x0501, ByteArray(10).also { it[0] = 1 }) + signed(0x0520, identity) + signed(0x0504, area)
        )
    }

    private fun put(target: ByteArray, at: Int, size: Int, value: Long) {
        // Writes big-endian, most significant byte first: the value 300 in 2 bytes gives 0x01,
        // 0x2C.
        for (i in 0 until size) target[at + i] = (value ushr (8 * (size - 1 - i))).toByte()
    }
}
