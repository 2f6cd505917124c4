/*
 * Tests the tachograph archive on cards built by TachoTestCards. It covers bulk import from a
 * folder tree, listing and auditing stored originals, zip packages, backup and restore, parsing,
 * exact export, the technical review and the card reader. archiveWithTwo gives most tests the same
 * start: two valid cards, one ignored file and one failed import. All of it sits in a JUnit
 * TemporaryFolder that is removed after each test.
 */
package es.rentatec.decatransportes.tachograph

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.util.zip.ZipFile
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TachographArchiveJobsTest {
    @get:Rule val temp = TemporaryFolder()

    private val day = LocalDate.of(2026, 3, 2)
    private val first = TachoTestCards.card(mapOf(day to listOf(0 to TachoActivity.REST, 480 to TachoActivity.DRIVE, 600 to TachoActivity.REST)))
    /**
     * The second card differs in number, surname and day, so it is stored as a separate original.
     */
    private val second = TachoTestCards.card(mapOf(day.plusDays(1) to listOf(0 to TachoActivity.REST, 420 to TachoActivity.WORK)), number = "E000000099999900", surname = "PEREZ")

    /**
     * newFolder refuses an existing name, so this helper can run only once per test. The plan
     * finds the three .ddd files whatever their case or subfolder, and ignores the PDF.
     */
    private fun archiveWithTwo(root: File = temp.newFolder("store")): TachographArchive {
        val drive = temp.newFolder("usb")
        File(drive, "C_${TachoTestCards.NUMBER}_E_20260303_0900.DDD").writeBytes(first)
        File(drive, "sub").mkdir(); File(drive, "sub/C_E000000099999900_E_20260304_0900.ddd").writeBytes(second)
        File(drive, "notas.pdf").writeText("no")
        File(drive, "roto.ddd").writeBytes(byteArrayOf(1, 2, 3))
        val archive = TachographArchive(7, 3, root)
        val plan = TachographBulkImport.discover(archive, listOf(drive))
        assertEquals(3, plan.files.size); assertEquals(1, plan.ignored)
        val report = TachographBulkImport.importPlan(archive, plan)
        // Only the three-byte roto.ddd fails to import.
        assertEquals(listOf(TachoBulkStatus.FAILED), report.records.map { it.status }.filter { it == TachoBulkStatus.FAILED })
        return archive
    }

    @Test
    fun importsFolderListsAndAuditsThenFlagsATamperedOriginal() {
        val archive = archiveWithTwo()
        val items = archive.list()
        assertEquals(setOf("ANA GARCIA", "ANA PEREZ"), items.map { it.displayName }.toSet())
        assertEquals(2, TachographPackages.audit(archive).intact)
        // Re-importing the same folder adds no copy.
        archive.importFile(File(temp.root, "usb/C_${TachoTestCards.NUMBER}_E_20260303_0900.DDD"))
        assertEquals(2, archive.list().size)
        // Stored originals are named by their hash. Appending one byte changes the content, so the
        // audit reports that file.
        File(archive.directory, "${items.first().hash}.ddd").appendBytes(byteArrayOf(0))
        assertEquals(1, TachographPackages.audit(archive).failures.size)
    }

    @Test
    fun documentZipBackupVerifyAndRestore() {
        val archive = archiveWithTwo()
        val hashes = archive.list().map { it.hash }.toSet()
        val documental = File(temp.root, "documental.zip")
        val report = TachographPackages.create(archive, hashes, documental, TachoPackageKind.INSPECTION_EXPORT, TachoReferencePeriod("2026-03-01", "2026-03-31"))
        assertEquals(2, report.records.size)
        assertTrue(ZipFile(documental).use { zip -> zip.getEntry("SHA256SUMS.txt") != null && zip.getEntry("inventario.csv") != null })
        val sede = TachographInspectionExport.create(archive, hashes, File(temp.root, "sede"))
        assertEquals(listOf("conductores.zip"), sede.archives.map { it.name })
        val backup = File(temp.root, "copia.zip")
        TachographPackages.create(archive, hashes, backup, TachoPackageKind.BACKUP)
        // verify is given the same two numbers the archive was created with. Changing the last one
        // makes it throw.
        assertEquals(TachoPackageKind.BACKUP, TachographPackages.verify(backup, 7, 3).kind)
        // Another company may not read or restore this copy.
        assertFailsWith<Exception> { TachographPackages.verify(backup, 7, 4) }
        val restored = TachographArchive(7, 3, temp.newFolder("other-pc"))
        assertEquals(2, TachographPackages.restore(restored, backup).restored)
        // Restoring the same backup again finds both originals already present and counts them as
        // duplicates.
        assertEquals(2, TachographPackages.restore(restored, backup).duplicates)
        assertEquals(hashes, restored.list().map { it.hash }.toSet())
    }

    @Test
    fun viewsAndExportsOneOriginalByteForByte() {
        val archive = archiveWithTwo()
        val item = archive.list().first { it.displayName == "ANA GARCIA" }
        val overview = TachographData.read(archive.read(item.hash))
        assertEquals(TachoTestCards.NUMBER, overview.identity?.number)
        // Of the three changes (REST, DRIVE, REST), only the drive segment at minute 480 passes
        // the filter.
        assertEquals(listOf(480 to TachoActivity.DRIVE), overview.days.single().segments.filter { it.activity == TachoActivity.DRIVE }.map { it.minute to it.activity })
        val target = File(temp.root, "export.ddd")
        archive.export(item.hash, target)
        assertContentEquals(first, target.readBytes())
        // export does not create missing parent folders, so the copy fails with IOException.
        assertFailsWith<IOException> { archive.export(item.hash, File(temp.root, "missing/dir/x.ddd")) }
    }

    @Test
    fun rejectsNonDriverCardsAndBrokenActivity() {
        val company = TachographData.blocks(first).toMutableList()
        // Only the first byte of the 0x0501 block changes, from the 1 that card() writes to 4, and
        // read rejects the result.
        company[0] = TachoBlock(0x0501, 0, ByteArray(10).also { it[0] = 4 })
        assertFailsWith<TachoFormatException> { TachographData.read(TachographData.encode(company)) }
        // A day without its initial state is shown as not interpretable, never as data.
        val broken = TachographData.read(TachoTestCards.card(mapOf(day to listOf(60 to TachoActivity.DRIVE))))
        assertTrue(broken.days.isEmpty() && broken.warnings.any { it.startsWith("No se muestra la actividad") })
    }

    @Test
    fun technicalReviewAndCardReaderReportTheirMissingEngines() {
        val review = TachographTechnicalReview.review(first)
        assertEquals(TachoTechnicalStatus.NOT_AVAILABLE, review.status)
        val scan = TachographCardReader.scan()
        // Either outcome passes, so the test holds with or without a reader attached.
        assertTrue(scan.devices.isNotEmpty() || scan.problem.isNotBlank())
    }

    @Test
    fun technicalReviewAcceptsOnlyAConsistentEngineReportForThisOriginal() {
        fun json(sha: String, auth: String) = """{"schema":1,"engine":"${TachographTechnicalReview.ENGINE}","sha256":"$sha",
            "offline":true,"revocationChecked":false,"parseStatus":"PARSED","authenticationStatus":"$auth","signedRecords":2,
            "verifiedRecords":1,"failedRecords":1,"unverifiedRecords":0,"type":"DRIVER_CARD","file":{},
            "records":[{"name":"EF_Identification","status":"VERIFIED"},{"name":"EF_Driver_Activity_Data","status":"DATA_SIGNATURE_INVALID"}]}"""
        // The engine runner is replaced by one that returns the given JSON, so only the checks
        // made on the report are tested.
        fun run(output: String) = TachographTechnicalReview.reviewWith(first, true, { java.nio.file.Path.of("engine") }) { _, _ -> output.toByteArray() }
        val sha = TachographData.sha256(first)
        // With 2 signed records, 1 verified and 1 failed, PARTIAL matches both the counters and
        // the file's hash.
        val report = run(json(sha, "PARTIAL"))
        assertEquals(TachoTechnicalStatus.COMPLETED, report.status)
        assertEquals(TachoTechnicalAuthenticationStatus.PARTIAL, report.authenticationStatus)
        assertEquals(listOf("EF_Identification · firma y cadena verificadas"), report.records.filter { it.status == "VERIFIED" }.map { it.label })
        // Counters that contradict the claimed status, or a report for another file, prove nothing.
        assertEquals(TachoTechnicalStatus.FAILED, run(json(sha, "VERIFIED_ALL")).status)
        assertEquals(TachoTechnicalStatus.FAILED, run(json("0".repeat(64), "PARTIAL")).status)
    }

    @Test
    fun launcherChecksTheRuntime() {
        val out = java.io.ByteArrayOutputStream()
        val saved = System.out
        System.setOut(java.io.PrintStream(out))
        // System.out is swapped for a buffer to capture main's output. finally restores it even if
        // main throws.
        try { main(arrayOf("--check-runtime")) } finally { System.setOut(saved) }
        assertTrue(out.toString().startsWith("RentaTec Archivo 1.1 - Java"))
    }
}
