/*
 * Runs TachographCardProtocol against an in-memory card that answers each command APDU from a map
 * of file id to bytes, then parses the download with TachographData.read. Both tests share the
 * files map, and the second test alters it to check that the download fails.
 */
package es.rentatec.decatransportes.tachograph

import org.junit.Test
import java.time.LocalDate
import javax.smartcardio.ResponseAPDU
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TachographCardProtocolTest {
    /** A generation-1 driver card answering the APDU dialogue from its files. */
    private fun card(files: Map<Int, ByteArray>) = object : CardTransport {
        var selected: ByteArray? = null
        override fun transmit(command: javax.smartcardio.CommandAPDU): ResponseAPDU {
            // Appends the two status bytes high byte first after the data, so 0x6A82 becomes 0x6A
            // then 0x82.
            fun answer(data: ByteArray = ByteArray(0), sw: Int = 0x9000) = ResponseAPDU(data + byteArrayOf((sw ushr 8).toByte(), sw.toByte()))
            return when {
                command.ins == 0xA4 && command.p1 == 0 -> answer(sw = 0x6A82)
                // Only an application whose identifier equals G1_AID can be selected, and any
                // other gets 0x6A82.
                command.ins == 0xA4 && command.p1 == 4 -> answer(sw = if (command.data.contentEquals(TachographCardProtocol.G1_AID)) 0x9000 else 0x6A82)
                command.ins == 0xA4 -> {
                    // The file id is the first two data bytes read big-endian, so 0x05, 0x02 gives
                    // 0x0502; an id not in the map leaves selected null and answers 0x6A82.
                    selected = files[((command.data[0].toInt() and 255) shl 8) or (command.data[1].toInt() and 255)]
                    answer(sw = if (selected == null) 0x6A82 else 0x9000)
                }
                command.ins == 0xB0 -> {
                    // The offset is P1 × 256 + P2, and selected!! requires a file to have been
                    // selected before any read.
                    val file = selected!!; val offset = (command.p1 shl 8) or command.p2
                    // Returns up to Ne bytes, cut at the end of the file: at offset 256 in a
                    // 300-byte file only 44 come back, and offset 300 gets 0x6B00.
                    if (offset >= file.size) answer(sw = 0x6B00) else answer(file.copyOfRange(offset, minOf(file.size, offset + command.ne)))
                }
                // Every such request gets 128 zero bytes as its result.
                command.ins == 0x2A && command.p1 == 0x9E -> answer(ByteArray(128))
                else -> answer()
            }
        }
    }

    private val recorded = TachographData.blocks(TachoTestCards.card(mapOf(LocalDate.of(2026, 3, 2) to listOf(0 to TachoActivity.REST, 480 to TachoActivity.DRIVE))))
        .filter { it.kind == 0 }.associate { it.fid to it.bytes }
    /**
     * Map plus lets the recorded kind-0 blocks replace these 300-byte fillers wherever the ids
     * match.
     */
    private val files = listOf(0xC100, 0xC108, 0x0502, 0x0503, 0x0505, 0x0506, 0x0507, 0x0508, 0x0521, 0x0522)
        .associateWith { ByteArray(300) { i -> i.toByte() } } + recorded

    @Test
    fun readsADriverCardIntoAParseableOriginal() {
        val steps = mutableListOf<ReadProgress>()
        val overview = TachographData.read(TachographCardProtocol(card(files), progress = { steps += it }).download())
        assertEquals(TachoTestCards.NUMBER, overview.identity?.number)
        assertEquals(480, overview.days.single().segments[1].minute)
        assertTrue(overview.warnings.none { it.contains("no contienen firma") })
        assertTrue(steps.size >= 13)
    }

    @Test
    fun refusesCompanyCardsAndMissingFiles() {
        // A card whose 0x0501 file starts with 4 must make download throw.
        val company = files + (0x0501 to ByteArray(10).also { it[0] = 4 })
        assertFailsWith<TachoReaderException> { TachographCardProtocol(card(company)).download() }
        assertFailsWith<TachoReaderException> { TachographCardProtocol(card(files - 0x0504)).download() }
    }
}
