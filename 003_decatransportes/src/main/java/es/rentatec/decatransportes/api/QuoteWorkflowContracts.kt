/*
 * Validates the quote server's JSON replies before the app acts on a quote acceptance, a circuit
 * conversion, a replan, a quote lookup for a service or an invoice draft. Every entry point first
 * checks the reply's workflow version fields, then passes the quote to quoteWorkflow.
 * quoteWorkflow checks that the acceptance binding, the circuit group and the replan flags agree
 * with each other, and builds a QuoteWorkflow from them. The callers then match that result
 * against the request or the expected ids, and any mismatch fails through require with a Spanish
 * message for the user. Invoice drafts are also recomputed from their lines and compared in cents
 * with the quote totals.
 */
package es.rentatec.decatransportes.api

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * Accepts only integral JSON values, not numbers written as strings or with decimals. A BigInteger
 * outside the Long range, or a negative value, fails through the null from toLongOrNull. A missing
 * key makes org.json's get throw before any check runs.
 */
internal fun quoteInteger(row: JSONObject, key: String): Long {
    val raw = row.get(key)
    require(raw is Byte || raw is Short || raw is Int || raw is Long || raw is BigInteger) {
        "La respuesta de presupuestos contiene una identidad no válida."
    }
    return raw.toString().toLongOrNull()?.takeIf { it >= 0L }
        ?: error("Identidad de presupuesto no válida.")
}

/**
 * Counts days inclusively, so a return two days after departure gives 2 + 1 = 3. A same-day trip,
 * a return before departure, or a missing or malformed date gives 0. A nonzero result is therefore
 * always at least 2.
 */
internal fun quoteCircuitDays(data: JSONObject): Long {
    val departure = parseCircuitDate(data, "departure_date") ?: return 0L
    val return_ = parseCircuitDate(data, "return_date") ?: return 0L
    return if (return_.isAfter(departure)) ChronoUnit.DAYS.between(departure, return_) + 1L else 0L
}

/**
 * An absent field means version 0, so older servers still pass. A present value outside 0..1 is
 * rejected so that the app does not act on a workflow it cannot read.
 */
internal fun quoteCircuitWorkflowVersion(response: JSONObject): Int {
    if (!response.has("circuit_workflow_version")) return 0
    val version = quoteInteger(response, "circuit_workflow_version")
    require(version in 0L..1L) {
        "Actualiza la aplicación para usar esta versión de Circuitos."
    }
    return version.toInt()
}

internal fun quoteReplanWorkflowVersion(response: JSONObject): Int {
    if (!response.has("replan_workflow_version")) return 0
    val version = quoteInteger(response, "replan_workflow_version")
    require(version in 0L..1L) {
        "Actualiza la aplicación para volver a planificar presupuestos."
    }
    return version.toInt()
}

/**
 * Each element is wrapped in a throwaway object so that it goes through the same integer checks as
 * quoteInteger. An empty array passes, but zero, negative or repeated ids fail.
 */
private fun quoteServiceIds(row: JSONObject, key: String): List<Long> {
    val array = row.getJSONArray(key)
    val ids = (0 until array.length()).map { quoteInteger(JSONObject().put("id", array.get(it)), "id") }
    require(ids.all { it > 0L } && ids.distinct().size == ids.size) {
        "El vínculo contiene jornadas repetidas o no válidas."
    }
    return ids
}

/**
 * The same rule as the circuit version: absent means 0, and only 0 or 1 is accepted.
 */
internal fun quoteWorkflowVersion(response: JSONObject): Int {
    if (!response.has("workflow_version")) return 0
    val version = quoteInteger(response, "workflow_version")
    require(version in 0L..1L) {
        "Actualiza la aplicación para usar esta versión de Presupuestos."
    }
    return version.toInt()
}

/**
 * Returns null only when the workflow object is absent and required is false. When it is absent
 * and required, getJSONObject throws instead.
 */
internal fun quoteWorkflow(
    quote: JSONObject,
    required: Boolean = true,
    circuitsRequired: Boolean = false
): QuoteWorkflow? {
    if (!quote.has("workflow") && !required) return null
    val workflow = quote.getJSONObject("workflow")
    require(quoteInteger(workflow, "version") == 1L &&
        workflow.opt("status") in setOf("draft", "accepted") &&
        workflow.opt("service_available") is Boolean &&
        workflow.opt("accepted_at") is String &&
        workflow.opt("service_reference") is String &&
        workflow.opt("service_status") is String
    ) { "No se pudo verificar el estado del presupuesto." }
    val accepted = workflow.getString("status") == "accepted"
    val acceptedRevision = quoteInteger(workflow, "accepted_revision")
    val serviceId = quoteInteger(workflow, "service_id")
    val acceptedBy = quoteInteger(workflow, "accepted_by")
    // An accepted quote needs positive ids and a binding revision at least as recent as the
    // quote's current revision. A draft quote must have every binding field zeroed, an empty
    // acceptance time and no available service.
    val hasBinding = if (accepted) {
        acceptedRevision > 0L &&
            acceptedRevision >= quoteInteger(quote, "revision") &&
            serviceId > 0L &&
            acceptedBy > 0L &&
            workflow.getString("accepted_at").isNotBlank()
    } else {
        acceptedRevision == 0L &&
            serviceId == 0L &&
            acceptedBy == 0L &&
            workflow.getString("accepted_at").isEmpty() &&
            !workflow.getBoolean("service_available")
    }
    require(hasBinding) { "El vínculo del presupuesto no es válido." }
    // Once any circuit key appears, or the caller demands circuits, all three circuit fields
    // become mandatory. A partial circuit object therefore fails.
    val circuitShape = circuitsRequired ||
        listOf("trip_group_id", "service_ids", "circuit_conversion_allowed").any(workflow::has)
    val tripGroupId = if (circuitShape) quoteInteger(workflow, "trip_group_id") else 0L
    val serviceIds = if (circuitShape) {
        quoteServiceIds(workflow, "service_ids")
    } else {
        // Without circuit fields, the linked list is derived: the single service id when its
        // service is available, otherwise empty.
        if (workflow.getBoolean("service_available")) listOf(serviceId) else emptyList()
    }
    val circuitConversionAllowed = if (circuitShape) {
        require(workflow.opt("circuit_conversion_allowed") is Boolean) {
            "No se pudo comprobar la conversión del presupuesto."
        }
        workflow.getBoolean("circuit_conversion_allowed")
    } else {
        false
    }
    val availableOnlyForSimpleQuote = if (workflow.getBoolean("service_available")) listOf(serviceId) else emptyList()
    val circuitBindingIsValid = if (accepted) {
        when {
            // Without a trip group, the list must be exactly the single available service. For
            // example, service_id 7 with service_available true requires service_ids to be [7].
            tripGroupId <= 0L && serviceIds != availableOnlyForSimpleQuote -> false
            workflow.getBoolean("service_available") != serviceIds.isNotEmpty() -> false
            // Conversion to a circuit may be offered only while the quote is not already in a
            // group.
            circuitConversionAllowed && tripGroupId != 0L -> false
            else -> true
        }
    } else {
        tripGroupId == 0L && serviceIds.isEmpty() && !circuitConversionAllowed
    }
    require(circuitBindingIsValid) { "El grupo del presupuesto no es válido." }
    // The two replan fields come as a pair, so one field without the other is rejected.
    val replanShape = workflow.has("replan_allowed") || workflow.has("replan_reason")
    require(!replanShape || workflow.opt("replan_allowed") is Boolean && workflow.opt("replan_reason") is String) {
        "No se pudo comprobar si se puede volver a planificar."
    }
    val replanAllowed = replanShape && workflow.getBoolean("replan_allowed")
    // A replan may be offered only on the current accepted revision whose linked service is gone
    // and no longer listed.
    require(!replanAllowed || (
        accepted &&
            acceptedRevision == quoteInteger(quote, "revision") &&
            !workflow.getBoolean("service_available") &&
            serviceIds.isEmpty()
        )) { "La recuperación del presupuesto no corresponde a una planificación eliminada." }
    return QuoteWorkflow(
        accepted = accepted,
        acceptedRevision = acceptedRevision,
        serviceId = serviceId,
        serviceReference = workflow.getString("service_reference"),
        serviceStatus = workflow.getString("service_status"),
        serviceAvailable = workflow.getBoolean("service_available"),
        acceptedAt = workflow.getString("accepted_at"),
        tripGroupId = tripGroupId,
        serviceIds = serviceIds,
        circuitConversionAllowed = circuitConversionAllowed,
        replanAllowed = replanAllowed,
        replanReason = if (replanShape) workflow.getString("replan_reason") else ""
    )
}

/**
 * Builds the snapshot that a replan response is compared against. It requires the quote to still
 * be at its accepted revision.
 */
internal fun quoteAcceptedSnapshot(quote: JSONObject): JSONObject {
    val workflow = requireNotNull(quoteWorkflow(quote))
    require(workflow.accepted && workflow.acceptedRevision == quoteInteger(quote, "revision")) {
        "Abre la revisión aceptada antes de volver a planificar."
    }
    // Round-tripping through a string copies the data, so removing the address and the contact
    // name leaves the caller's quote untouched.
    val data = JSONObject(quote.getJSONObject("data").toString()).apply {
        remove("customer_address")
        remove("customer_contact_name")
    }
    return JSONObject()
        .put("id", quoteInteger(quote, "id"))
        .put("revision", workflow.acceptedRevision)
        .put("quote_number", quoteInteger(quote, "quote_number"))
        .put("data", data)
        .put("totals", JSONObject(quote.getJSONObject("totals").toString()))
        .put("accepted_at", workflow.acceptedAt)
        .put("accepted_by", quoteInteger(quote.getJSONObject("workflow"), "accepted_by"))
}

/**
 * Both the extension and the plain function would compile to the same static signature in this
 * file's class, so the JVM name must differ.
 */
@JvmName("quoteAcceptedSnapshotOf")
internal fun JSONObject.quoteAcceptedSnapshot(): JSONObject = quoteAcceptedSnapshot(this)

internal fun validateQuoteAcceptance(
    request: JSONObject,
    response: JSONObject,
    expectCircuit: Boolean = false,
    expectedSnapshot: JSONObject? = null
): JSONObject {
    // The echoed request_id ties the reply to this exact request, and already_applied must be a
    // real boolean because later checks branch on it.
    require(
        request.opt("action") in setOf("accept", "convert_to_circuit", "replan") &&
            response.opt("ok") == true &&
            quoteWorkflowVersion(response) == 1 &&
            response.opt("request_id") == request.getString("request_id") &&
            response.opt("already_applied") is Boolean
    ) { "No se ha confirmado la aceptación. Reintenta la misma solicitud." }
    val quote = response.getJSONObject("quote")
    // The returned quote must be the one requested, still at the revision the client expected.
    require(
        quoteInteger(quote, "id") == quoteInteger(request, "id") &&
            quoteInteger(quote, "revision") == quoteInteger(request, "expected_revision")
    ) { "El servidor confirmó otro presupuesto o revisión." }
    val circuitVersion = quoteCircuitWorkflowVersion(response)
    val workflow = requireNotNull(quoteWorkflow(quote, circuitsRequired = circuitVersion == 1))
    require(
        workflow.accepted &&
            workflow.serviceId > 0L &&
            workflow.acceptedRevision == quoteInteger(quote, "revision")
    ) { "El servidor no confirmó el servicio vinculado." }
    val days = quote.optJSONObject("data")?.let(::quoteCircuitDays) ?: 0L
    val applied = response.getBoolean("already_applied")
    // planning_rebound may be absent. When it is true, it is only valid on a replay of an applied
    // replan-capable request.
    require(!response.has("planning_rebound") || response.opt("planning_rebound") is Boolean) {
        "No se pudo verificar el vínculo recuperado."
    }
    require(!response.optBoolean("planning_rebound", false) || (
        applied && quoteReplanWorkflowVersion(response) == 1
        )) { "El cambio de vínculo no corresponde a una recuperación confirmada." }
    val isReplan = request.optString("action") == "replan"
    // A replan must reproduce the same accepted snapshot. A fresh replan must also leave the
    // service available and planned.
    if (isReplan) {
        require(
            quoteReplanWorkflowVersion(response) == 1 &&
                expectedSnapshot != null &&
                expectedSnapshot.similar(quoteAcceptedSnapshot(quote))
        ) { "No se ha verificado la misma revisión, cliente e importe aceptados. Reintenta la misma solicitud." }
        require(applied || (
            workflow.serviceAvailable && workflow.serviceStatus == "planned"
            )) { "El servidor no confirmó la nueva planificación." }
    }
    // The trip dates make a circuit expected only on a fresh application or a replan. An
    // already-applied accept with dates relies on the other checks.
    val circuitExpected = expectCircuit ||
        request.optString("action") == "convert_to_circuit" ||
        ((!applied || isReplan) && days > 0L)
    require(workflow.tripGroupId == 0L || circuitVersion == 1) {
        "El servidor no confirmó la compatibilidad del circuito."
    }
    require(!circuitExpected || (circuitVersion == 1 && workflow.tripGroupId > 0L)) {
        "El servidor no ha confirmado el circuito. Reintenta la misma solicitud; no crees otro servicio."
    }
    // A fresh circuit must link exactly one service per day, including the main service. For
    // example, 3 days needs 3 distinct ids. A circuit expected without valid dates (days 0) fails
    // here.
    require(applied || ((!circuitExpected && workflow.tripGroupId == 0L) || (
        days in 2L..31L && workflow.serviceIds.size.toLong() == days && workflow.serviceId in workflow.serviceIds
        ))) {
        "El servidor no confirmó todas las jornadas del circuito. Reintenta la misma solicitud."
    }
    return quote
}

internal fun quoteForServiceResponse(response: JSONObject, serviceId: Long): JSONObject? {
    // Both keys must be present, even when quote is null, so an older server that omits them is
    // told to update.
    require(
        serviceId > 0L &&
            response.opt("ok") == true &&
            response.has("workflow_version") &&
            response.has("quote")
    ) {
        "El servidor no puede comprobar todavía el presupuesto vinculado. Actualiza Presupuestos antes de preparar esta factura."
    }
    val version = quoteWorkflowVersion(response)
    // The version is read before the null check, so a malformed version still fails. A null quote
    // means the service has no linked quote.
    if (response.isNull("quote")) return null
    require(version == 1) { "No se pudo comprobar el vínculo del presupuesto. Actualiza Presupuestos." }
    val quote = response.getJSONObject("quote")
    val circuitsVersion = quoteCircuitWorkflowVersion(response)
    val workflow = requireNotNull(quoteWorkflow(quote, circuitsRequired = circuitsVersion == 1))
    require(
        quoteInteger(quote, "id") > 0L &&
            workflow.accepted &&
            workflow.matchesService(serviceId) &&
            workflow.acceptedRevision == quoteInteger(quote, "revision") &&
            (workflow.tripGroupId == 0L || circuitsVersion == 1)
    ) { "El presupuesto recibido pertenece a otro servicio o revisión." }
    return quote
}

/**
 * Returns one draft per quote, in the order each quote first appears among ids. Ids with no draft
 * are skipped.
 */
internal fun acceptedQuotesForServices(
    ids: List<Long>,
    sources: Map<Long, AcceptedQuoteInvoiceDraft>
): List<AcceptedQuoteInvoiceDraft> {
    require(ids.distinct().size == ids.size) { "Hay servicios repetidos en el borrador." }
    val accepted = ids.mapNotNull(sources::get)
    return accepted.groupBy(AcceptedQuoteInvoiceDraft::quoteId).values.map { group ->
        val quote = group.first()
        // Every service of a circuit must be selected and map to the same draft. For example, a
        // quote linked to [4, 5, 6] with ids [4, 5] fails because 6 is missing.
        val isCompleteCircuit = group.all { it == quote } &&
            quote.linkedServiceIds.isNotEmpty() &&
            quote.linkedServiceIds.all { it in ids && sources[it] == quote } &&
            ids.filter { sources[it]?.quoteId == quote.quoteId }.toSet() == quote.linkedServiceIds.toSet()
        require(isCompleteCircuit) {
            "Vincula todas las jornadas del circuito para conservar una sola factura del presupuesto."
        }
        quote
    }
}

internal fun acceptedQuoteInvoiceDraft(
    response: JSONObject,
    expectedQuoteId: Long,
    expectedServiceId: Long
): AcceptedQuoteInvoiceDraft {
    require(response.opt("ok") == true && quoteWorkflowVersion(response) == 1) {
        "No se pudo comprobar el borrador del presupuesto aceptado."
    }
    val quote = response.getJSONObject("quote")
    val circuitVersion = quoteCircuitWorkflowVersion(response)
    val workflow = requireNotNull(quoteWorkflow(quote, circuitsRequired = circuitVersion == 1))
    require(
        quoteInteger(quote, "id") == expectedQuoteId &&
            workflow.accepted &&
            workflow.acceptedRevision == quoteInteger(quote, "revision")
    ) { "El borrador no corresponde al presupuesto y servicio seleccionados." }
    val draft = response.getJSONObject("invoice_draft")
    require(draft.opt("supported") is Boolean) { "El servidor no confirmó si puede preparar esta factura." }
    // An unsupported draft throws with the server's reason, or with a default message when that
    // reason is blank.
    if (!draft.getBoolean("supported")) {
        val reason = draft.optString("reason").ifBlank {
            "Este presupuesto necesita revisión de sus conceptos antes de facturarse. Se conserva el presupuesto y su servicio."
        }
        throw IllegalArgumentException(reason)
    }
    require(workflow.matchesService(expectedServiceId)) { "El borrador corresponde a otro servicio." }
    require(
        quoteInteger(draft, "quote_id") == expectedQuoteId &&
            quoteInteger(draft, "service_id") == workflow.serviceId &&
            quoteInteger(draft, "accepted_revision") == workflow.acceptedRevision
    ) { "El borrador corresponde a otra revisión." }
    val data = quote.getJSONObject("data")
    // Customer fields are compared after trimming, so surrounding spaces alone do not cause a
    // mismatch.
    require(listOf("customer_name", "customer_tax_id", "customer_email", "customer_phone").all {
        draft.getString(it).trim() == data.getString(it).trim()
    }) { "El cliente del borrador no coincide con el presupuesto aceptado. No se ha emitido ninguna factura." }
    val draftServiceIds = quoteServiceIds(draft, "linked_service_ids")
    // A circuit-capable server must send trip_group_id, and quoteInteger throws if it is missing.
    // Older servers default to no group.
    val draftTripGroupId = when {
        draft.has("trip_group_id") -> quoteInteger(draft, "trip_group_id")
        circuitVersion == 1 -> quoteInteger(draft, "trip_group_id")
        else -> 0L
    }
    require(
        draftServiceIds.isNotEmpty() &&
            draftServiceIds.toSet() == workflow.serviceIds.toSet() &&
            draftTripGroupId == workflow.tripGroupId &&
            (draftTripGroupId == 0L || circuitVersion == 1)
    ) { "El borrador no contiene exactamente las jornadas del presupuesto." }
    val serviceDate = draft.getString("service_date")
    // Drafts from servers without circuit support may omit the period and fall back to the service date.
    val serviceFrom = if (!draft.has("service_from") && circuitVersion != 1) {
        serviceDate
    } else {
        draft.getString("service_from")
    }
    val serviceTo = if (!draft.has("service_to") && circuitVersion != 1) {
        serviceDate
    } else {
        draft.getString("service_to")
    }
    // For a circuit, an unparseable date or an end before the start fails the check.
    if (draftTripGroupId != 0L) {
        require(runCatching { !LocalDate.parse(serviceTo).isBefore(LocalDate.parse(serviceFrom)) }.getOrDefault(false)) {
            "El periodo del circuito no es válido."
        }
    }
    val lines = parseInvoiceLines(draft.getJSONArray("invoice_lines"))
    require(lines.isNotEmpty()) { "El borrador no contiene conceptos." }
    // setScale(2) without a rounding mode throws if a line amount has more than two decimals.
    val computedBase = lines.fold(BigDecimal.ZERO) { total, line -> total + BigDecimal(line.baseAmount) }
        .setScale(2)
    val taxRate = parseDraftAmount(draft, "tax_rate")
    // The rate is a percentage: a base of 100.00 at 21.00 gives 2100.0000, then 21.000000, rounded
    // half-up to 21.00.
    val computedTax = computedBase.multiply(taxRate).movePointLeft(2).setScale(2, RoundingMode.HALF_UP)
    val totals = quote.getJSONObject("totals")
    val computedTotal = computedBase + computedTax
    // The line rate is compared with compareTo, so 21 and 21.00 match. The amounts use
    // scale-sensitive equality, which works because every parsed draft amount has exactly two
    // decimals. The cents check turns 121.00 into 12100.
    require(
        taxRate.compareTo(BigDecimal(lines.first().taxRate)) == 0 &&
            computedBase == parseDraftAmount(draft, "base_amount") &&
            computedTax == parseDraftAmount(draft, "tax_amount") &&
            computedTotal == parseDraftAmount(draft, "total_amount") &&
            computedBase.movePointRight(2).longValueExact() == quoteInteger(totals, "subtotal_cents") &&
            computedTax.movePointRight(2).longValueExact() == quoteInteger(totals, "tax_cents") &&
            computedTotal.movePointRight(2).longValueExact() == quoteInteger(totals, "total_cents")
    ) { "Los importes del borrador no reproducen el presupuesto aceptado. No se ha emitido ninguna factura." }
    return AcceptedQuoteInvoiceDraft(
        quoteId = expectedQuoteId,
        revision = workflow.acceptedRevision,
        serviceId = workflow.serviceId,
        customerName = draft.getString("customer_name"),
        customerTaxId = draft.getString("customer_tax_id"),
        customerEmail = draft.getString("customer_email"),
        customerPhone = draft.getString("customer_phone"),
        serviceDate = serviceDate,
        lines = lines,
        base = computedBase.toPlainString(),
        tax = computedTax.toPlainString(),
        total = computedTotal.toPlainString(),
        tripGroupId = draftTripGroupId,
        linkedServiceIds = draftServiceIds,
        serviceFrom = serviceFrom,
        serviceTo = serviceTo
    )
}

private fun parseCircuitDate(data: JSONObject, key: String): LocalDate? {
    val value = data.optString(key)
    // The shape check rejects other text before parsing, and a well-shaped but impossible date
    // still parses to null.
    if (!value.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return null
    return runCatching { LocalDate.parse(value) }.getOrNull()
}

private fun parseDraftAmount(draft: JSONObject, key: String): BigDecimal {
    val value = draft.get(key)
    // Amounts must be strings with exactly two decimals, so JSON numbers such as 21.5 are
    // rejected.
    require(value is String && value.matches(Regex("[0-9]+\\.[0-9]{2}"))) {
        "El borrador contiene un importe no válido."
    }
    return BigDecimal(value)
}
