/*
 * Checks passenger reports end to end. PassengerReportAnalysis filters a snapshot into report
 * lines and writes them to CSV, and the Compose dashboard renders the same data with paging and a
 * client drill-down. The first test calls the analysis API directly: it takes a client key from
 * choices(), builds the report, then exports twice into one folder. The second test only clicks
 * through the UI over an in-memory PassengerOpsData.
 */
package es.rentatec.decatransportes.reports

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.ui.PassengerReportsDashboard
import es.rentatec.decatransportes.util.PassengerReportAnalysis
import es.rentatec.decatransportes.util.PassengerReportFilter
import es.rentatec.decatransportes.util.PassengerReportView
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PassengerReportExportTest {
    // A month filtered by client and query keeps the matching services; the view's CSV starts
    // with the BOM, uses ';', neutralises a formula and never overwrites an earlier export.
    @Test
    fun filteredMonthExportsTheViewWithoutOverwriting() {
        // Only service 1 has both the =Colegio Norte client and the Gáldar destination. Service 2
        // goes to Teror, service 3 has another client, and service 4 is a planned April service.
        val services = (1..3).map {
            PassengerService(id = it.toLong(), reference = "SV-$it", date = "2026-03-0$it", startTime = "08:00", endTime = "10:00",
                clientName = if (it == 3) "Otro" else "=Colegio Norte", origin = "Arucas", destination = if (it == 2) "Teror" else "Gáldar")
        } + PassengerService(id = 4, reference = "SV-4", date = "2026-04-01", clientName = "=Colegio Norte", status = PassengerServiceStatus.PLANNED)
        val data = PassengerOpsData(services = services)
        // The filter takes a key rather than a label, so the client is found by its label prefix
        // and its key is passed on.
        val client = PassengerReportAnalysis.choices(data, PassengerReportView.CLIENTS).first { it.label.startsWith("=Colegio") }.key
        val report = PassengerReportAnalysis.build(data,
            PassengerReportFilter(LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 31), clientKey = client, query = "GÁLDAR"), null)
        // Trace: service 2 fails the query, 3 fails the client and 4 falls outside the range, so
        // only id 1 is left. The upper-case query GÁLDAR still matches Gáldar.
        assertEquals(listOf(1L), report.lines.map { it.service.id })
        val folder = Files.createTempDirectory("reports").toFile()
        val first = PassengerReportAnalysis.exportCsv(report, PassengerReportView.SERVICES, folder)
        val second = PassengerReportAnalysis.exportCsv(report, PassengerReportView.SERVICES, folder)
        assertEquals("Informe-servicios-2026-03-01-2026-03-31.csv", first.name)
        // The second export of the same view and range finds the first file already in the folder
        // and takes the -1 suffix.
        assertEquals("Informe-servicios-2026-03-01-2026-03-31-1.csv", second.name)
        val text = first.readText()
        assertTrue(text.startsWith("\uFEFF") && text.contains(";") && text.contains("\"'=Colegio Norte\""))
    }

    // The dashboard pages the month's services 30 at a time, and a client row drills down to
    // that client's services.
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun dashboardPagesServicesAndDrillsDownToAClient() = runComposeUiTest {
        // Dating every service on the first of the current month keeps them inside that month,
        // whatever day the test runs.
        val day = LocalDate.now().withDayOfMonth(1).toString()
        val services = (1..32).map {
            PassengerService(id = it.toLong(), reference = "SV-$it", date = day, startTime = "08:00", endTime = "09:00",
                clientName = if (it == 32) "Club Teror" else "Colegio Norte")
        }
        setContent { PassengerReportsDashboard(PassengerOpsData(services = services), null, false, "", {}, {}) }
        onNodeWithText("Servicios").performClick()
        // 32 rows at 30 per page make two pages. performScrollToNode throws if no such label is
        // composed.
        onNode(hasScrollAction()).performScrollToNode(hasText("Página 1 de 2 · 32 filas"))
        onNode(hasScrollAction()).performScrollToNode(hasText("Clientes"))
        onNodeWithText("Clientes").performClick()
        onNode(hasScrollAction()).performScrollToNode(hasText("Club Teror"))
        onNodeWithText("Club Teror").performClick()
        onNodeWithText("SV-32", substring = true).assertExists()
        // The trailing space stops the pattern matching SV-10 to SV-19.
        onNodeWithText("SV-1 ", substring = true).assertDoesNotExist()
    }
}
