/*
 * Drives the new DeCA sheet form in a Compose UI test, then runs the sheet-creation coroutine
 * against the local test server. The form test reads only the request handed to the submit
 * callback. The service test first registers a company, marks it paid and accepts the legal terms.
 * Only then does it create sheets, because a created sheet is checked against, and bound to, a
 * service already stored in the operations data.
 */
package es.rentatec.decatransportes.documents

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.DecaDocument
import es.rentatec.decatransportes.model.DriverAccess
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.RouteDefaults
import es.rentatec.decatransportes.model.decaDetailText
import es.rentatec.decatransportes.ui.CreateDocumentCoroutine
import es.rentatec.decatransportes.ui.ViajerosNewForm
import es.rentatec.decatransportes.util.PassengerOpsStore
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex

// The «Nueva hoja DeCA» form for a service's sheet.
class DecaFormServiceTest {
    // The nature of the service is one of four codes, stops go only with discrecional and turístico,
    // the second driver is another person, and only the owner changes who drives.
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun formTakesANatureAndAnotherSecondDriver() {
        // Two drivers of the same company. The first one is also the person named in the company
        // access.
        val ana = DriverAccess(1, "Ana Pérez", "12345678Z", "ana@example.com", true, true)
        val luis = DriverAccess(2, "Luis Gil", "11111111H", "luis@example.com", true, true)
        val owner = CompanyAccess(1, 1, "owner", "Autocares Ana", "B12345678", "Ana Pérez", "12345678Z", "active", true, true, RouteDefaults())
        // Held in state so the role can be changed while the form is on screen.
        val shown = mutableStateOf(owner)
        var submitted: CreateDocumentRequest? = null
        runComposeUiTest {
            // The last lambda receives the CreateDocumentRequest the form builds on submit.
            setContent { ViajerosNewForm(shown.value, listOf(ana, luis), emptyList(), emptyList(), null, null, false, {}) { submitted = it } }
            onNodeWithText("Conductor").performClick()
            onNodeWithText("Ana Pérez").performClick()
            // The first toggleable control is switched on before the second-driver field is used.
            onAllNodes(isToggleable()).onFirst().performClick()
            onNodeWithText("Segundo conductor").performClick()
            // Only one node shows the first driver's name, so the driver already chosen is not
            // offered again as second driver.
            onAllNodesWithText("Ana Pérez").assertCountEquals(1)
            onNodeWithText("Luis Gil").performClick()
            // Each field is cleared first, so the typed text replaces whatever the form put there.
            listOf("Matricula" to "1234abc", "Fecha servicio" to "2026-12-20", "Empresa contratante" to "Colegio Sol", "CIF" to "B12345678",
                "Origen" to "Arucas", "Destino" to "Teror", "Detalle del servicio" to "Refuerzo línea 1", "Paradas" to "Tamaraceite").forEach { (label, text) ->
                onNodeWithText(label).performTextClearance()
                onNodeWithText(label).performTextInput(text)
            }
            onNodeWithText("Naturaleza del servicio").performClick()
            onNodeWithText("Refuerzo regular").performClick()
            // Choosing regular reinforcement removes the stops field, which only discrecional and
            // turístico keep.
            onNodeWithText("Paradas").assertDoesNotExist()
            onNodeWithText("Generar hoja").performClick()
            // After submitting, the manager role leaves the driver selector disabled.
            shown.value = owner.copy(role = "manager")
            onNodeWithText("Conductor").assertIsNotEnabled()
        }
        val request = assertNotNull(submitted)
        // The chosen label is sent as the code refuerzo_regular, and the second driver's
        // membership id 2 is sent with it.
        assertEquals(listOf("refuerzo_regular", "Refuerzo línea 1", 2L), listOf(request.tipoServicio, request.detalleServicio, request.secondaryDriverMembershipId))
    }

    // A service's first sheet is made for the service as the server holds it: a form that no longer
    // matches it is refused and nothing is created; a matching one is bound and linked to it.
    @Test
    fun serviceSheetIsRefusedWhenTheFormNoLongerMatches() = runBlocking {
        StubServer.start()
        val api = DecaApiClient()
        // A random eight-digit number keeps the company name, tax id and email unique across runs
        // on the same server.
        val n = Random.nextInt(10_000_000, 99_999_999)
        val token = api.registerCompany("Ana Pérez", "Autocares Ana $n", "B$n", "ana$n@example.com", "clave-segura").token!!
        val companyId = api.me(token).companies.single().companyId
        StubServer.markPaid("deca", companyId)
        api.acceptLegal(token, companyId)
        // Read again after accepting, so the access reflects the accepted terms.
        val company = api.me(token).companies.single()
        val data = api.desktopOps(token, companyId)
        val service = PassengerService(id = data.nextId(), date = "2026-12-20", startTime = "08:00", endTime = "18:00", clientName = "Colegio Sol",
            clientTaxId = "B12345678", origin = "Arucas", destination = "Teror", vehiclePlate = "1234ABC", serviceType = "discrecional",
            driverMembershipId = company.membershipId, status = PassengerServiceStatus.CONFIRMED)
        // The service exists only in this local state; data still holds the server's copy without
        // it.
        val opsData = mutableStateOf(PassengerOpsStore.upsertService(companyId, data, service))
        val documents = mutableStateOf<List<DecaDocument>>(emptyList())
        val message = mutableStateOf("")
        // Among the positional arguments are the service id and the service itself, which tie the
        // sheet to that service.
        suspend fun create(req: CreateDocumentRequest) = CreateDocumentCoroutine(
            mutableStateOf(false), company, mutableStateOf(false), mutableStateOf(companyId), mutableStateOf(false),
            mutableStateOf(data), opsData, Mutex(), mutableStateOf(false), mutableStateOf(false), api, token,
            mutableStateOf(""), mutableStateOf(""), mutableStateOf(false), mutableStateOf(null), mutableIntStateOf(0),
            mutableLongStateOf(companyId), req, false, documents, mutableStateOf(false), mutableStateOf(null),
            mutableStateOf(null), mutableStateOf("new"), message, mutableStateOf(false), mutableLongStateOf(service.id), mutableStateOf(service),
        ).run()
        val request = CreateDocumentRequest(companyId, company.membershipId, "1234ABC", "2026-12-20", "Colegio Sol", "B12345678",
            "Arucas", "Teror", "discrecional", service.decaDetailText())

        // A destination that differs from the service's gives no sheet.
        assertNull(create(request.copy(destino = "Moya")))
        assertTrue(message.value.startsWith("El servicio cambió") && documents.value.isEmpty(), message.value)
        // With every field matching, a sheet is returned. The server's copy of the service now
        // holds its id, so creation also saved the operations data.
        val sheet = assertNotNull(create(request), message.value)
        assertEquals(sheet.id, api.desktopOps(token, companyId).services.single().decaDocumentId)
    }
}
