/*
 * Checks how CreateDocumentRequest.toJson builds the body for a new sheet. The plate and CIF are
 * trimmed and upper-cased, and optional links are either left out or written as null. Invalid
 * combinations throw IllegalArgumentException when the body is built. Each test copies the one
 * shared request and changes only the fields it checks.
 */
package es.rentatec.decatransportes.documents

import es.rentatec.decatransportes.model.CanariasDetails
import es.rentatec.decatransportes.model.CreateDocumentRequest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.json.JSONObject

class DocumentRequestTest {
    /**
     * The plate has surrounding spaces and lower-case letters, and the CIF starts lower-case, so
     * toJson's normalisation is visible: " 1234-abc " must come out as "1234-ABC".
     * driverMembershipId 3 is also the value the team-driving rule is checked against.
     */
    private val request = CreateDocumentRequest(
        companyId = 7, driverMembershipId = 3, matricula = " 1234-abc ", fechaServicio = "2026-12-20",
        empresaContratante = "Colegio Norte", cifContratante = "b12345678", origen = "Arucas", destino = "Teror",
        tipoServicio = "Discrecional", detalleServicio = "Excursión\nida y vuelta"
    )

    // The new sheet's body as create_document.php receives it.
    @Test
    fun newSheetBody() {
        val body = request.toJson()
        assertEquals("1234-ABC", body.getString("matricula"))
        assertEquals("B12345678", body.getString("cif_contratante"))
        // Without Canarias details the key is present with JSON null, unlike replaces_document_id
        // and mobile_service_id, which are left out entirely.
        assertEquals(JSONObject.NULL, body.get("canarias"))
        assertFalse(body.has("replaces_document_id"))
        assertFalse(body.has("mobile_service_id"))
        val canarias = request.copy(canarias = CanariasDetails(contractPlace = "Las Palmas")).toJson()
        assertEquals("Las Palmas", canarias.getJSONObject("canarias").getString("contract_place"))
    }

    // Team driving needs two different drivers; a linked service needs its saved revision;
    // a new version carries its reason.
    @Test
    fun requestRules() {
        // Secondary driver 3 equals driverMembershipId 3, so naming the same person as both
        // drivers is refused, while 4 is accepted.
        assertFailsWith<IllegalArgumentException> { request.copy(teamDriving = true, secondaryDriverMembershipId = 3).toJson() }
        assertEquals(4L, request.copy(teamDriving = true, secondaryDriverMembershipId = 4).toJson().getLong("secondary_driver_membership_id"))
        // "v1" is refused while a 64-character string passes, so the expected revision is checked
        // by its shape before the body is built.
        assertFailsWith<IllegalArgumentException> { request.copy(mobileServiceId = 9, mobileExpectedRevision = "v1").toJson() }
        val linked = request.copy(mobileServiceId = 9, mobileExpectedRevision = "a".repeat(64)).toJson()
        assertEquals(9L, linked.getLong("mobile_service_id"))
        // mobile_keep_planned is left out when false and written only when true, as the last
        // assertion shows.
        assertFalse(linked.has("mobile_keep_planned"))
        val revision = request.copy(replacesDocumentId = 41, modificationReason = "  Cambio de autocar ").toJson()
        assertEquals(41L, revision.getLong("replaces_document_id"))
        // The reason is trimmed: "  Cambio de autocar " becomes "Cambio de autocar".
        assertEquals("Cambio de autocar", revision.getString("modification_reason"))
        assertTrue(request.copy(mobileServiceId = 9, mobileExpectedRevision = "b".repeat(64), mobileKeepPlanned = true).toJson().getBoolean("mobile_keep_planned"))
    }
}
