/*
 * Checks, without any server, how replies and files are parsed: session companies and their access
 * gates, listed documents, fleet GPS rows, itinerary imports, the server version check, credit
 * status and collaborator saves. Each test builds its input by hand and asserts either the parsed
 * values or that the parser throws.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.Account
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.model.parseCompany
import es.rentatec.decatransportes.model.parseDocument
import es.rentatec.decatransportes.util.AppInfo
import es.rentatec.decatransportes.util.CircuitItineraryImport
import es.rentatec.decatransportes.util.FiscalServerCompatibility
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.json.JSONObject

class DecaCoreTest {
    // A company of the session reply carries its suggestions and its subscription gate.
    @Test
    fun sessionCompanyKeepsSuggestionsAndSubscriptionGate() {
        // A deca_only tier with these capabilities allows "new" and "company" but not the ERP
        // "services" screen.
        val company = parseCompany(JSONObject("""{"company_id":7,"membership_id":3,"role":"owner","subscription_active":true,
            "subscription_tier":"deca_only","access_version":1,"capabilities":{"documents_read":true,"documents_create":true,"erp":true},
            "suggestions":{"matricula":["1234ABC"],"origen":["Madrid"]}}"""))
        assertEquals(listOf("1234ABC"), company.suggestions.matricula)
        assertEquals(listOf("Madrid"), company.suggestions.origen)
        assertTrue(company.access.allows("new"))
        assertTrue(company.access.allows("company"))
        assertFalse(company.access.allows("services"), "deca_only opens no ERP screen")
        // An unpaid company given only an id and a role is denied "new".
        val legacy = parseCompany(JSONObject("""{"company_id":8,"role":"driver","subscription_active":false}"""))
        assertFalse(legacy.access.allows("new"))
        // With companies 7 and 8 in that order, the payload's companyId comes out as 7.
        assertEquals(7L, SessionPayload("t", Account(1, "a@b.es", "Ana"), listOf(company, legacy)).companyId)
    }

    // A listed document keeps its team drivers and reads as current only when nothing supersedes it.
    @Test
    fun documentReplyGivesTeamLabelAndCurrentFlag() {
        // Membership 3 appears twice, so the label shows only two names, and membership 4 becomes
        // the secondary driver. Version 0 reads as 1, and a superseded_by_id makes the document
        // not current.
        val team = parseDocument(JSONObject("""{"id":5,"version":0,"team_driving":"1","conductor":"Ana",
            "drivers":[{"membership_id":3,"name":"Ana"},{"membership_id":4,"name":"Luis"},{"membership_id":3,"name":"Dup"}],
            "superseded_by_id":9,"period_start":"2026-01-01"}"""))
        assertEquals("Ana / Luis", team.driverLabel)
        assertEquals(4L, team.secondaryDriverMembershipId)
        assertEquals(1, team.version)
        assertFalse(team.isCurrent)
        assertEquals("2026-01-01", team.circuitPeriodStart)
        // Without superseded_by_id, a document is current.
        assertTrue(parseDocument(JSONObject("""{"id":6,"conductor":"Eva"}""")).isCurrent)
    }

    // GPS rows whose capture times disagree are dropped; another company's reply is refused.
    @Test
    fun fleetPositionsKeepOnlyConsistentRows() {
        val now = 1_800_000_000_000L
        // Each row has a speed of 500 m/s and a captured_at_ms that may disagree with its
        // captured_at text.
        fun row(captured: Long, iso: String) = JSONObject().put("service_id", 11).put("source_id", 21)
            .put("driver_membership_id", 3).put("vehicle_plate", "1234ABC").put("latitude", 40.4).put("longitude", -3.7)
            .put("accuracy", 12.0).put("speed", 500.0).put("captured_at_ms", captured).put("captured_at", iso)
            .put("received_at", java.time.Instant.ofEpochMilli(now).toString())
        // Both rows carry captured_at_ms equal to now. The first row's text time matches it, while
        // the second is 1000 ms earlier, so only the first row survives.
        val reply = JSONObject().put("ok", true).put("fleet_location_api_version", 1).put("company_id", 7)
            .put("server_time_ms", now)
            .put("positions", org.json.JSONArray().put(row(now, java.time.Instant.ofEpochMilli(now).toString()))
                .put(row(now, java.time.Instant.ofEpochMilli(now - 1000).toString())))
        // The second argument is the company the reply must belong to; 7 matches the reply.
        val snapshot = parseFleetLocations(reply, 7)
        assertEquals(1, snapshot.positions.size)
        val position = snapshot.positions.single()
        assertEquals(21L, position.serviceSourceId)
        assertEquals(12.0, position.accuracy)
        assertEquals(null, position.speed, "speeds above 100 m/s are not trusted")
        assertFailsWith<DecaApiException> { parseFleetLocations(reply, 8) }
    }

    // An itinerary file becomes new draft days; an unknown key rejects the whole file.
    @Test
    fun itineraryFileBecomesNewDraftDays() {
        // Two legs on two days; only the first carries driver_notes, which the assertions below
        // expect in that service's notes.
        val text = """{"type":"rentatec-circuit-itinerary","version":1,"name":"Ruta Norte","start_date":"2026-05-04",
            "end_date":"2026-05-05","legs":[
            {"date":"2026-05-04","start_time":"08:00","end_time":"12:00","origin":"Madrid","destination":"Burgos","driver_notes":"Llevar agua"},
            {"date":"2026-05-05","start_time":"09:00","end_time":"13:00","origin":"Burgos","destination":"Madrid"}]}"""
        val itinerary = CircuitItineraryImport.parse(text)
        assertEquals("Ruta Norte", itinerary.name)
        assertEquals(listOf("2026-05-04", "2026-05-05"), itinerary.services.map { it.date })
        // Every imported service has id 0, so none is tied to a saved record.
        assertTrue(itinerary.services.all { it.id == 0L })
        assertTrue("Llevar agua" in itinerary.services.first().notes)
        // Renaming one top-level key makes the parse throw IllegalArgumentException instead of
        // ignoring the key.
        assertFailsWith<IllegalArgumentException> { CircuitItineraryImport.parse(text.replace("\"name\"", "\"nombre\"")) }
    }

    // Only the running version and build, as exact JSON types, count as the current server.
    @Test
    fun currentServerNeedsThisVersionAndBuild() {
        // The same build sent as a Long fails, so the check compares JSON types and not only
        // values. A different version and build fail as well.
        assertTrue(FiscalServerCompatibility.isCurrent(JSONObject().put("product_version", AppInfo.VERSION).put("build", AppInfo.BUILD)))
        assertFalse(FiscalServerCompatibility.isCurrent(JSONObject().put("product_version", AppInfo.VERSION).put("build", AppInfo.BUILD.toLong())))
        assertFalse(FiscalServerCompatibility.isCurrent(JSONObject().put("product_version", "1.9.29").put("build", 216)))
    }
}

/**
 * Checks that credit status, checkout resume and collaborator save replies are accepted only when
 * they match what the client expects.
 */
class CreditsAndCollaboratorsTest {
    /**
     * Builds a credit status reply for company 7, with balance 12 and mode "credits" by default.
     * It lists the packages in the order 50, 10, 20.
     */
    private fun status(balance: Any = 12, mode: String = "credits") = JSONObject().put("ok", true)
        .put("contract", "vultor-creditos-v1").put("company_id", 7).put("currency", "EUR").put("unit_price_cents", 50)
        .put("balance", balance).put("credit_mode", true).put("can_purchase", true).put("effective_mode", mode)
        .put("packages", org.json.JSONArray()
            .put(JSONObject().put("id", "credits_50").put("credits", 50).put("price_cents", 2500))
            .put(JSONObject().put("id", "credits_10").put("credits", 10).put("price_cents", 500))
            .put(JSONObject().put("id", "credits_20").put("credits", 20).put("price_cents", 1000)))

    // The sheet balance and the three packages are confirmed exactly; anything else is refused.
    @Test
    fun creditStatusAcceptsOnlyTheKnownPriceList() {
        val parsed = CreditStatus.parse(status(), 7)
        assertEquals(12, parsed.balance)
        // Packages come back sorted by credits, 10, 20, 50, whatever order the reply used.
        assertEquals(listOf(10, 20, 50), parsed.packages.map { it.credits })
        // Three cases throw: a reply for company 7 parsed for company 8, a fractional balance of
        // 12.5, and an unknown effective_mode.
        assertFailsWith<IllegalArgumentException> { CreditStatus.parse(status(), 8) }
        assertFailsWith<IllegalArgumentException> { CreditStatus.parse(status(balance = 12.5), 7) }
        assertFailsWith<IllegalArgumentException> { CreditStatus.parse(status(mode = "gift"), 7) }
        // A pending purchase carries a request id and a checkout_url on the checkout host.
        val pending = status().put("purchase_state", "pending").put("request_id", "3f2b8c4e-6a1d-4c3e-9b7a-1d2e3f4a5b6c")
            .put("checkout_url", "https://checkout.stripe.com/c/pay/x")
        assertEquals("https://checkout.stripe.com/c/pay/x", CreditResumeResult.parse(pending, 7).checkoutUrl)
        assertFailsWith<IllegalArgumentException> {
            // A host that only begins with the checkout host's name is refused.
            CreditResumeResult.parse(pending.put("checkout_url", "https://checkout.stripe.com.evil.example/x"), 7)
        }
    }

    // A saved collaborator counts only when the reply echoes the request and a newer revision.
    @Test
    fun collaboratorSaveNeedsTheEchoedRequestAndANewRevision() {
        // save trims the name, so the pending record holds it without surrounding spaces.
        val pending = es.rentatec.decatransportes.model.CollaboratorMutation.save(7,
            es.rentatec.decatransportes.model.CompanyCollaborator(name = " Autocares Sol ", email = "sol@example.es"))
        assertEquals("Autocares Sol", pending.record.name)
        // Builds a save reply for company 7 that echoes requestId, with collaborator 40 at the
        // given revision.
        fun reply(requestId: String, revision: Long) = JSONObject().put("ok", true).put("company_id", 7)
            .put("collaborators_version", 1).put("request_id", requestId)
            .put("collaborator", JSONObject().put("id", 40).put("name", "Autocares Sol").put("tax_id", "").put("contact_name", "")
                .put("phone", "").put("email", "sol@example.es").put("address", "").put("notes", "").put("revision", revision).put("active", true))
        // With the matching request id, collaborator 40 is returned; any other id throws
        // IllegalArgumentException.
        assertEquals(40L, es.rentatec.decatransportes.model.parseCollaboratorMutation(reply(pending.requestId, 1), pending).id)
        assertFailsWith<IllegalArgumentException> { es.rentatec.decatransportes.model.parseCollaboratorMutation(reply("other", 1), pending) }
        // An email with no @ fails inside save itself, as IllegalStateException, before any reply
        // is read.
        assertFailsWith<IllegalStateException> {
            es.rentatec.decatransportes.model.CollaboratorMutation.save(7, es.rentatec.decatransportes.model.CompanyCollaborator(name = "X", email = "no-at"))
        }
    }
}
