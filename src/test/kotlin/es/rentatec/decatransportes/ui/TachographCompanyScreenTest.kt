/*
 * Tests three helpers behind the tachograph company screen. The first filters archive items by
 * search text and by type. The second builds a compliance review through a cache and reports
 * unreadable originals by name. The third runs a screen operation that reports a failure and
 * releases the screen's flags. The filter test builds items in memory. The review test imports a
 * generated card into an archive under a temporary folder, so the review reads real file bytes.
 * The operation test passes the runBlocking scope, so any work launched in it finishes before the
 * assertions.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.tachograph.TachoActivity
import es.rentatec.decatransportes.tachograph.TachoArchiveItem
import es.rentatec.decatransportes.tachograph.TachoCompliancePolicy
import es.rentatec.decatransportes.tachograph.TachoTestCards
import es.rentatec.decatransportes.tachograph.TachographArchive
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue

class TachographCompanyScreenTest {
    /**
     * Each test gets a fresh root directory, which is removed afterwards. The archive and the card
     * file both live in it.
     */
    @get:Rule val temp = TemporaryFolder()

    @Test
    fun searchMatchesHolderFileOrHashAndTheTypeFilterNarrowsIt() {
        // Each hash is 64 characters made by repeating a pair. That lets a short query such as
        // "cdcd" match exactly one item's hash.
        val driver = TachoArchiveItem("ab".repeat(32), "C_1.ddd", "", "", "ANA GARCIA", "Tarjeta del conductor")
        val vehicle = TachoArchiveItem("cd".repeat(32), "V_BUS.ddd", "", "", "", "Unidad del vehículo · archivo sin analizar")
        val pending = TachoArchiveItem("ef".repeat(32), "x.ddd", "", "", "", "Pendiente de revisar", recoveryNeeded = true)
        val all = listOf(driver, vehicle, pending)
        assertEquals(listOf(driver), tachoArchiveFilter(all, " garcia ", "Todos"))
        assertEquals(listOf(vehicle), tachoArchiveFilter(all, "cdcd", "Todos"))
        // With an empty query, only the type decides. "Pendientes" picks the item flagged
        // recoveryNeeded.
        assertEquals(listOf(vehicle), tachoArchiveFilter(all, "", "Vehículos"))
        assertEquals(listOf(pending), tachoArchiveFilter(all, "", "Pendientes"))
        // "bus" matches the vehicle's file name, but the driver type excludes that item. Text and
        // type must both match.
        assertEquals(emptyList(), tachoArchiveFilter(all, "bus", "Conductores"))
    }

    @Test
    fun reviewIsCachedPerSelectionAndPolicyAndNamesUnreadableOriginals() {
        val archive = TachographArchive(2, 5, temp.root)
        val card = File(temp.root, "C_1.ddd").apply {
            // The card holds a single day with two activity entries, which is enough for the
            // review to produce one driver.
            writeBytes(TachoTestCards.card(mapOf(LocalDate.of(2026, 3, 2) to listOf(0 to TachoActivity.REST, 480 to TachoActivity.DRIVE))))
        }
        val item = archive.importFile(card).item
        // The copy keeps the item's other data but points at a hash and name that were never
        // imported. Reading its original therefore fails.
        val lost = item.copy(hash = "0".repeat(64), sourceName = "perdido.ddd")
        val cache = TachographReviewCache()
        val hashes = listOf(item.hash, lost.hash).sorted()
        val (report, errors) = tachographReviewResult(archive, listOf(item, lost), hashes, TachoCompliancePolicy.GENERAL, cache)
        // The readable card still yields its driver. The missing one becomes a single error
        // prefixed with its source name instead of aborting the review.
        assertEquals(1, report!!.drivers.size)
        assertTrue(errors.single().startsWith("perdido.ddd:"))
        // A retry after an unreadable original reviews again; a fully read selection is reused.
        assertNotSame(report, tachographReviewResult(archive, listOf(item, lost), hashes, TachoCompliancePolicy.GENERAL, cache).first)
        val read = tachographReviewResult(archive, listOf(item), listOf(item.hash), TachoCompliancePolicy.GENERAL, cache).first
        assertSame(read, tachographReviewResult(archive, listOf(item), listOf(item.hash), TachoCompliancePolicy.GENERAL, cache).first)
        // Only the policy differs from the cached call, and the report carries that policy. So the
        // policy takes part in the cache lookup.
        val other = tachographReviewResult(archive, listOf(item), listOf(item.hash), TachoCompliancePolicy.UNKNOWN, cache).first
        assertEquals(TachoCompliancePolicy.UNKNOWN, other!!.options.policy)
    }

    @Test
    fun aFailedOperationIsReportedAndTheScreenIsFreedAgain() {
        val busy = mutableStateOf(false)
        val notice = mutableStateOf<String?>(null)
        val noticeError = mutableStateOf(false)
        // reading starts true so the test can see the operation reset it.
        val reading = mutableStateOf(true)
        runBlocking {
            // The body throws, and its message is what should end up in notice.
            tachographCompanyScreenOperation(busy, this, notice, noticeError, AtomicBoolean(true), reading, mutableStateOf(false), mutableStateOf(false)) {
                throw IOException("El lector ya no está conectado.")
            }
            // A second operation is refused while the first one runs.
            tachographCompanyScreenOperation(busy, this, notice, noticeError, AtomicBoolean(), reading, mutableStateOf(false), mutableStateOf(false)) {
                notice.value = "segunda"
            }
        }
        // The notice still holds the first failure's text, not "segunda", so the second body never
        // ran.
        assertEquals("El lector ya no está conectado.", notice.value)
        assertTrue(noticeError.value)
        // Both flags are false after the failure, so the screen can accept new work.
        assertFalse(busy.value || reading.value)
    }
}
