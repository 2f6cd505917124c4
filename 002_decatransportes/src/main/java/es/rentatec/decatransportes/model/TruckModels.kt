/*
 * Converts JSON objects from the server into the truck model types, and turns a document-creation
 * request into a defaults record. Each parser reads its fields by snake_case key with the opt
 * getters of org.json, so a missing key yields 0, false, an empty string or the fallback named in
 * the call instead of throwing. parseTruckCompany is the only parser here that reads nested
 * objects: it builds suggestion lists through truckList and defaults from a sub-object. The
 * functions keep no shared state and can be called in any order.
 */
package es.rentatec.decatransportes.model

import org.json.JSONObject

/**
 * Copies the ids and transport scope unchanged and trims every text field, so a value of only
 * spaces is stored as an empty string, and "  Madrid " becomes "Madrid".
 */
fun CreateTruckDocumentRequest.toDefaults(): TruckDefaults =
    TruckDefaults(
        driverMembershipId = driverMembershipId,
        vehicleId = vehicleId,
        trailerId = trailerId,
        transportScope = transportScope,
        contractualShipperName = contractualShipperName.trim(),
        contractualShipperTaxId = contractualShipperTaxId.trim(),
        contractualShipperAddress = contractualShipperAddress.trim(),
        origin = origin.trim(),
        destination = destination.trim(),
        goodsNature = goodsNature.trim(),
        goodsQuantity = goodsQuantity.trim(),
        specialCirculationAuth = specialCirculationAuth.trim(),
        observations = observations.trim(),
    )

/**
 * A missing id becomes 0 and missing text becomes an empty string.
 */
fun parseTruckAccount(j: JSONObject): TruckAccount =
    TruckAccount(
        id = j.optLong("id"),
        email = j.optString("email"),
        fullName = j.optString("full_name"),
    )

fun parseTruckCompany(j: JSONObject): TruckCompanyAccess {
    // If there is no "defaults" object, an empty one is used, so the defaults below get 0 ids,
    // empty strings and the scope "national".
    val defaults = j.optJSONObject("defaults") ?: JSONObject()
    // If there is no "suggestions" object, an empty one is used, so every suggestion list below
    // comes out empty.
    val suggestions = j.optJSONObject("suggestions") ?: JSONObject()
    // The role falls back to "driver" when absent. SubscriptionAccess.parse gets the whole company
    // object, not a nested one. Absent flags such as legal_ok read as false.
    return TruckCompanyAccess(
        companyId = j.optLong("company_id"),
        membershipId = j.optLong("membership_id"),
        role = j.optString("role", "driver"),
        legalName = j.optString("legal_name"),
        taxId = j.optString("tax_id"),
        companyAddress = j.optString("company_address"),
        companyCity = j.optString("company_city"),
        companyPostalCode = j.optString("company_postal_code"),
        transportAuthorization = j.optString("transport_authorization"),
        driverName = j.optString("driver_name"),
        dni = j.optString("dni"),
        driverPhone = j.optString("driver_phone"),
        subscriptionStatus = j.optString("subscription_status"),
        subscriptionActive = j.optBoolean("subscription_active"),
        legalOk = j.optBoolean("legal_ok"),
        subscriptionAccess = SubscriptionAccess.parse(j),
        suggestions = TruckSuggestions(
            contractualShipperName = suggestions.truckList("contractual_shipper_name"),
            contractualShipperTaxId = suggestions.truckList("contractual_shipper_tax_id"),
            contractualShipperAddress = suggestions.truckList("contractual_shipper_address"),
            origin = suggestions.truckList("origin"),
            destination = suggestions.truckList("destination"),
            goodsNature = suggestions.truckList("goods_nature"),
            goodsQuantity = suggestions.truckList("goods_quantity"),
            specialCirculationAuth = suggestions.truckList("special_circulation_auth"),
        ),
        defaults = TruckDefaults(
            driverMembershipId = defaults.optLong("driver_membership_id"),
            vehicleId = defaults.optLong("vehicle_id"),
            trailerId = defaults.optLong("trailer_id"),
            transportScope = defaults.optString("transport_scope", "national"),
            contractualShipperName = defaults.optString("contractual_shipper_name"),
            contractualShipperTaxId = defaults.optString("contractual_shipper_tax_id"),
            contractualShipperAddress = defaults.optString("contractual_shipper_address"),
            origin = defaults.optString("origin"),
            destination = defaults.optString("destination"),
            goodsNature = defaults.optString("goods_nature"),
            goodsQuantity = defaults.optString("goods_quantity"),
            specialCirculationAuth = defaults.optString("special_circulation_auth"),
            observations = defaults.optString("observations"),
        ),
    )
}

/**
 * When the "active" or "access_ready" keys are absent they read as false, and a missing membership
 * id reads as 0.
 */
fun parseTruckDriver(j: JSONObject): TruckDriver =
    TruckDriver(
        membershipId = j.optLong("membership_id"),
        driverName = j.optString("driver_name"),
        dni = j.optString("dni"),
        phone = j.optString("phone"),
        email = j.optString("email"),
        active = j.optBoolean("active"),
        accessReady = j.optBoolean("access_ready"),
        inviteExpiresAt = j.optString("invite_expires_at"),
    )

/**
 * Absent text fields become empty strings, a missing id becomes 0, and a missing "active" flag
 * reads as false.
 */
fun parseTruckVehicle(j: JSONObject): TruckVehicle =
    TruckVehicle(
        id = j.optLong("id"),
        tractorPlate = j.optString("tractor_plate"),
        vehicleType = j.optString("vehicle_type"),
        transportAuthorization = j.optString("transport_authorization"),
        notes = j.optString("notes"),
        active = j.optBoolean("active"),
    )

/**
 * Built the same way as the vehicle parser: absent text becomes an empty string, a missing id
 * becomes 0, and a missing active flag becomes false.
 */
fun parseTruckTrailer(j: JSONObject): TruckTrailer =
    TruckTrailer(
        id = j.optLong("id"),
        trailerPlate = j.optString("trailer_plate"),
        trailerType = j.optString("trailer_type"),
        notes = j.optString("notes"),
        active = j.optBoolean("active"),
    )

/**
 * Missing keys take the fallbacks given here: version 1, is_current true, scope "national" and
 * special regime "general". Missing id fields, including replaces_document_id and
 * superseded_by_id, read as 0.
 */
fun parseTruckDocument(j: JSONObject): TruckDocument =
    TruckDocument(
        id = j.optLong("id"),
        companyMembershipId = j.optLong("company_membership_id"),
        vehicleId = j.optLong("vehicle_id"),
        trailerId = j.optLong("trailer_id"),
        createdAt = j.optString("created_at"),
        updatedAt = j.optString("updated_at"),
        serviceDate = j.optString("service_date"),
        serviceTime = j.optString("service_time"),
        transportScope = j.optString("transport_scope", "national"),
        contractualShipperName = j.optString("contractual_shipper_name"),
        contractualShipperTaxId = j.optString("contractual_shipper_tax_id"),
        contractualShipperAddress = j.optString("contractual_shipper_address"),
        effectiveCarrierName = j.optString("effective_carrier_name"),
        effectiveCarrierTaxId = j.optString("effective_carrier_tax_id"),
        origin = j.optString("origin"),
        destination = j.optString("destination"),
        goodsNature = j.optString("goods_nature"),
        goodsQuantity = j.optString("goods_quantity"),
        specialCirculationAuth = j.optString("special_circulation_auth"),
        tractorPlate = j.optString("tractor_plate"),
        trailerPlate = j.optString("trailer_plate"),
        driverName = j.optString("driver_name"),
        driverDni = j.optString("driver_dni"),
        expedidorName = j.optString("expedidor_name"),
        expedidorAddress = j.optString("expedidor_address"),
        recipientName = j.optString("recipient_name"),
        recipientAddress = j.optString("recipient_address"),
        internalReference = j.optString("internal_reference"),
        specialRegime = j.optString("special_regime", "general"),
        specialRegimeReference = j.optString("special_regime_reference"),
        observations = j.optString("observations"),
        modificationReason = j.optString("modification_reason"),
        version = j.optInt("version", 1),
        replacesDocumentId = j.optLong("replaces_document_id"),
        supersededById = j.optLong("superseded_by_id"),
        isCurrent = j.optBoolean("is_current", true),
        pdfUrl = j.optString("pdf_url"),
    )

// Non-blank strings of the array under key; empty when the array is missing.
private fun JSONObject.truckList(key: String): List<String> {
    // A key that is missing or not an array gives an empty list, not an error.
    val array = optJSONArray(key) ?: return emptyList()
    return buildList {
        // Blank entries are dropped, so ["Madrid", "  ", "Sevilla"] gives ["Madrid", "Sevilla"].
        // The rest stay in array order.
        for (i in 0 until array.length()) array.optString(i).takeIf { it.isNotBlank() }?.let(::add)
    }
}
