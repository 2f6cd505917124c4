/*
 * Loads a security provider from a jar, registers it at top priority and points a system property
 * at a card image file, so that TachographCardReader finds one reader holding that card. The test
 * writes encoded blocks to the file and downloads them into a TachographArchive through
 * CardDownloadTask. It then deletes the file and expects the reader to report no card. The finally
 * block removes the provider and clears the property, even when an assertion fails.
 */
package es.rentatec.decatransportes.tachograph

import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.ui.CardDownloadTask
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.net.URLClassLoader
import java.security.Provider
import java.security.Security
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** T4: a driver card in the PC/SC reader (the stand-in of stubs/, put first as jvm.args does) is read and archived. */
class TachographCardReaderTest {
    @get:Rule val temp = TemporaryFolder()

    @Test
    fun aDriverCardInTheReaderIsStoredUnderTheCompanyAndAMissingCardIsAskedFor() = runBlocking {
        StubServer.start()
        val jar = File("target/stubs-test/card-reader.jar").toURI().toURL()
        val reader = URLClassLoader(arrayOf(jar)).loadClass("CardReaderStandIn").getConstructor().newInstance() as Provider
        val card = File(temp.root, "card.ddd")
        // Position 1 puts this provider ahead of every installed one.
        Security.insertProviderAt(reader, 1)
        System.setProperty("stubs.cardReader.card", card.path)
        try {
            val recorded = TachographData.blocks(TachoTestCards.card(mapOf(LocalDate.of(2026, 3, 2) to listOf(0 to TachoActivity.REST, 480 to TachoActivity.DRIVE))))
            val filler = ByteArray(300) { it.toByte() }
            // Each of the eight ids gets a 300-byte kind-0 block and a 128-byte kind-1 block,
            // while 0xC100 and 0xC108 get kind 0 only.
            card.writeBytes(TachographData.encode(recorded + listOf(0xC100, 0xC108).map { TachoBlock(it, 0, filler) } +
                listOf(0x0502, 0x0503, 0x0505, 0x0506, 0x0507, 0x0508, 0x0521, 0x0522).flatMap { listOf(TachoBlock(it, 0, filler), TachoBlock(it, 1, ByteArray(128))) }))
            val device = TachographCardReader.scan().devices.single()
            assertTrue(device.cardPresent)
            val archive = TachographArchive(3, 7, temp.newFolder())
            // A factory, so each execute runs on a fresh task with its own flag, progress flow and
            // result holder.
            val download = { CardDownloadTask(device.name, AtomicBoolean(false), MutableStateFlow(ReadProgress("", 0, 0)), Ref.ObjectRef<ArchiveResult?>(), archive) }
            download().execute()
            assertEquals("ANA GARCIA", archive.list().single().displayName)
            card.delete()
            // Deleting the file is what makes the next scan report that the card is absent.
            assertFalse(TachographCardReader.scan().devices.single().cardPresent)
            assertEquals("Introduce la tarjeta de conductor con el chip en la posición indicada por el lector.",
                assertFailsWith<TachoReaderException> { download().execute() }.message)
        } finally {
            Security.removeProvider(reader.name)
            System.clearProperty("stubs.cardReader.card")
        }
    }
}
