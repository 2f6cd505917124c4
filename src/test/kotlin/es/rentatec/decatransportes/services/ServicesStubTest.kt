/*
 * Drives DecaApiClient directly against StubServer for one company. It covers the
 * paid-subscription gate, saving and reloading the operations snapshot with its conflict check,
 * finishing a service from the office, and the files built from the stored services. Each step
 * reads back what the previous one saved. The file step points user.home at a temporary folder, so
 * outputs land there and are deleted afterwards.
 */
package es.rentatec.decatransportes.services

import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.ui.prepareWorkOrderFile
import es.rentatec.decatransportes.util.PassengerOpsStore
import java.io.File
import java.time.YearMonth
import kotlin.random.Random
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper

// Against the stand-in server: the company's operations snapshot, finishing from the
// office, the work-order PDF and the month's CSV.
class ServicesStubTest {
    /**
     * StubServer.start() runs before each test, so the server is up before the first API call.
     */
    @BeforeTest
    fun startStubs() = StubServer.start()

    @Test
    fun servicesSnapshotFinishWorkOrderAndCsv() {
        val api = DecaApiClient()
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", "b" + Random.nextInt(10_000_000, 99_999_999),
            "svc${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        val company = session.companies.single()
        val token = session.token!!
        // The subscription gate stays: an unpaid company has no operations.
        assertEquals(402, assertFailsWith<DecaApiException> { api.desktopOps(token, company.companyId) }.status)
        StubServer.markPaid("deca", company.companyId)
        var data = api.desktopOps(token, company.companyId)
        assertTrue(data.officeFinishSupported && data.pcRevisionStageSupported && data.services.isEmpty())
        // The single service takes nextId(). The circuit's two days take the next two ids and
        // share a tripGroupId ten above it.
        val single = PassengerService(id = data.nextId(), reference = "SV-1", status = PassengerServiceStatus.CONFIRMED,
            date = "2026-12-20", clientName = "Colegio Sol", clientTaxId = "B12345678", origin = "Arucas", destination = "Teror",
            vehiclePlate = "1234ABC", driverMembershipId = company.membershipId, driverName = "Ana Pérez", passengers = 40)
        val circuit = (1..2).map { day ->
            single.copy(id = single.id + day, reference = "CI-$day", status = PassengerServiceStatus.PLANNED, date = "2026-12-2$day",
                tripGroupId = single.id + 10, tripName = "Gira", tripDay = day, tripTotalDays = 2)
        }
        data = PassengerOpsStore.upsertServices(company.companyId, data, listOf(single) + circuit)
        api.saveDesktopOps(token, company.companyId, data)
        val loaded = api.desktopOps(token, company.companyId)
        assertEquals(listOf("SV-1", "CI-1", "CI-2"), loaded.services.map { it.reference })
        // The server stamps each stored service with a revision of 64 lower-case hex digits.
        assertTrue(loaded.services.all { it.mobileRevision.matches(Regex("[a-f0-9]{64}")) })
        // A save from an older snapshot is refused.
        val stale = PassengerOpsData(lastId = 1)
        assertEquals("snapshot_conflict", assertFailsWith<DecaApiException> { api.saveDesktopOps(token, company.companyId, stale) }.code)

        api.finishServiceFromOffice(token, company.companyId, loaded.services.first(), 125_300)
        val finished = api.desktopOps(token, company.companyId).services.first()
        assertTrue(finished.status == PassengerServiceStatus.COMPLETED && finished.officeFinished && finished.finalMileageKm == 125_300)
        // A changed service is not finished again.
        assertEquals(409, assertFailsWith<DecaApiException> { api.finishServiceFromOffice(token, company.companyId, loaded.services.first(), 1) }.status)

        val home = System.getProperty("user.home")
        val dir = kotlin.io.path.createTempDirectory().toFile()
        // prepareWorkOrderFile writes under user.home/Downloads. Pointing the property at the
        // temporary folder keeps the file out of the real home, and finally puts the property
        // back.
        System.setProperty("user.home", dir.path)
        try {
            val order = prepareWorkOrderFile(emptyList(), company, null, 0L, "", api, Triple(company.companyId, session.account.id, token), finished)
            assertEquals(File(dir, "Downloads/Parte-trabajo-SV-1.pdf"), order)
            // The first five bytes, read as ASCII, must be the PDF header.
            assertEquals("%PDF-", order.readBytes().copyOfRange(0, 5).toString(Charsets.US_ASCII))
            // A circuit order for one of its drivers names him, not the whole circuit.
            val legs = prepareWorkOrderFile(circuit.take(1), company, company.membershipId, company.membershipId, "Ana Pérez", api,
                Triple(company.companyId, session.account.id, token), circuit.first())
            // PDFBox extracts the page text, in which the per-driver heading must appear.
            assertTrue("Tramos de Ana Pérez" in PDDocument.load(legs).use { PDFTextStripper().getText(it) })
            val csv = PassengerOpsStore.exportServicesCsv(loaded, YearMonth.of(2026, 12), api.allowanceCosts(token, company.companyId))
            // The three December services in the loaded snapshot give four lines once the text is
            // trimmed.
            assertEquals(4, csv.readText().trim().lines().size)
        } finally {
            System.setProperty("user.home", home)
            dir.deleteRecursively()
        }
    }
}
