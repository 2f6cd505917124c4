package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.model.PassengerInvoiceStatus
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class DecaApiClient {

    /**
     * Missing fields fall back to org.json defaults: "" for strings, 0 for ids and NaN for
     * amounts. Any status other than "paid" (in any case) maps to ISSUED.
     */
    private fun parseInvoice(j: JSONObject) : PassengerInvoice {
        val invoice = PassengerInvoice(
            id = j.optLong("id"),
            invoiceNumber = j.optString("invoice_number"),
            series = j.optString("series"),
            yearNumber = j.optLong("sequence_number"),
            serviceId = j.optLong("service_id"),
            tripGroupId = j.optLong("trip_group_id"),
            issueDate = j.optString("issue_date"),
            tripDate = j.optString("service_from"),
            returnDate = j.optString("service_to"),
            issuerName = j.optString("issuer_name"),
            issuerTaxId = j.optString("issuer_tax_id"),
            issuerAddress = j.optString("issuer_address"),
            issuerEmail = j.optString("issuer_email"),
            issuerPhone = j.optString("issuer_phone"),
            issuerBankAccount = j.optString("iban"),
            customerId = j.optLong("customer_id"),
            customerName = j.optString("customer_name"),
            customerTaxId = j.optString("customer_tax_id"),
            customerAddress = j.optString("customer_address"),
            customerEmail = j.optString("customer_email"),
            customerPhone = j.optString("customer_phone"),
            concept = j.optString("concept"),
            baseAmount = j.optDouble("base_amount"),
            taxRate = j.optDouble("tax_rate"),
            taxAmount = j.optDouble("tax_amount"),
            totalAmount = j.optDouble("total_amount"),
            paymentTerms = j.optString("payment_terms"),
            paymentMethod = j.optString("payment_method"),
            dueDate = j.optString("due_date"),
            notes = j.optString("notes"),
            status = if (j.optString("status").equals("paid", ignoreCase = true)) PassengerInvoiceStatus.PAID else PassengerInvoiceStatus.ISSUED,
            paidAt = j.optString("paid_at"),
            createdAt = j.optString("created_at"),
            updatedAt = j.optString("updated_at"),
            recipientType = j.optString("recipient_type", "unspecified"),
            electronicDetailsJson = j.optJSONObject("electronic_details")?.toString() ?: "{}",
            electronicState = j.optString("electronic_state", "not_generated"),
            correctionOfInvoiceId = j.optLong("correction_of_invoice_id"),
            correctionReason = j.optString("correction_reason"),
            correctionReasonCode = j.optString("correction_reason_code"),
            correctionMethod = j.optString("correction_method"),
            correctionSeries = j.optString("correction_series"),
            correctionPeriodFrom = j.optString("correction_period_from"),
            correctionPeriodTo = j.optString("correction_period_to"),
            correctedInvoiceNumber = j.optString("original_invoice_number"),
            correctedInvoiceSeries = j.optString("original_series"),
            correctedIssueDate = j.optString("original_issue_date"),
            lines = parseInvoiceLines(j.optJSONArray("invoice_lines")),
            linkedServiceIds = j.optJSONArray("linked_service_ids")?.let { ids ->
                (0 until ids.length()).map(ids::getLong)
            } ?: emptyList(),
            paymentSummary = j.optJSONObject("payment_summary")?.let(::parseInvoicePaymentSummary),
        )
        // The generation is parsed after the invoice is built because parseVerifactuGeneration
        // also reads the parsed invoice, so it is attached with copy.
        return invoice.copy(generation = parseVerifactuGeneration(j, invoice))
    }

    fun desktopOps(token: String, companyId: Long): PassengerOpsData {
        val encodedCompanyId = URLEncoder.encode(
            companyId.toString(),
            Charsets.UTF_8.name(),
        )
        val data = request("desktop_ops.php?company_id=$encodedCompanyId", "GET", token, null)
        // This check runs before parsing; after it, any missing list is treated as empty rather
        // than failing.
        requireCompleteOperations(data)
        val servicesJson = data.optJSONArray("services") ?: JSONArray()
        val vehiclesJson = data.optJSONArray("vehicles") ?: JSONArray()
        val clientsJson = data.optJSONArray("clients") ?: JSONArray()
        val profilesJson = data.optJSONArray("driver_profiles") ?: JSONArray()
        val incidentsJson = data.optJSONArray("incidents") ?: JSONArray()
        // The change cursor starts at last_id and is raised by the ids of services, vehicles,
        // clients and incidents.
        var maxChangeId = data.optLong("last_id", 0L)
        // The id is counted in also before conversion, so an entry that desktopOpsService maps to
        // null still moves the cursor. Entries that are not objects are skipped entirely.
        val services = (0 until servicesJson.length()).mapNotNull {
            servicesJson.optJSONObject(it)?.also { item ->
                maxChangeId = maxOf(maxChangeId, item.optLong("id"))
            }?.let { desktopOpsService(this, it) }
        }
        val vehicles = (0 until vehiclesJson.length()).mapNotNull {
            vehiclesJson.optJSONObject(it)?.also { item ->
                maxChangeId = maxOf(maxChangeId, item.optLong("id"))
            }?.let { desktopOpsVehicle(this, it) }
        }
        val clients = (0 until clientsJson.length()).mapNotNull {
            clientsJson.optJSONObject(it)?.also { item ->
                maxChangeId = maxOf(maxChangeId, item.optLong("id"))
            }?.let { desktopOpsClient(it) }
        }
        val profiles = (0 until profilesJson.length()).mapNotNull {
            // Driver profiles never move the change cursor.
            profilesJson.optJSONObject(it)?.let(::desktopOpsProfile)
        }
        val incidents = (0 until incidentsJson.length()).mapNotNull {
            incidentsJson.optJSONObject(it)?.also { item ->
                maxChangeId = maxOf(maxChangeId, kotlin.math.abs(item.optLong("id")))
            }?.let { desktopOpsIncident(this, it) }
        }
        // An absent version key reads as 0, so that capability is off. The PC return and circuit
        // stages need version 2; every other flag needs version 1.
        return PassengerOpsData(
            services = services,
            vehicles = vehicles,
            clients = clients,
            driverProfiles = profiles,
            incidents = incidents,
            maxChangeId = maxChangeId,
            supportsCalendarDispatch = data.optInt("service_dispatch_version", 0) >= 1,
            supportsTeamAssignment = data.optInt("service_team_version", 0) >= 1,
            supportsOfficeFinish = data.optInt("office_finish_version", 0) >= 1,
            supportsPcReturnStage = data.optInt("pc_revision_stage_version", 0) >= 2,
            supportsPcCircuitStage = data.optInt("pc_circuit_stage_version", 0) >= 2,
            supportsPcCircuitLegStage = data.optInt("pc_circuit_leg_stage_version", 0) >= 1,
            supportsOccupancy = data.optInt("occupancy_version", 0) >= 1,
        )
    }

    fun finishServiceFromOffice(
        token: String,
        companyId: Long,
        service: PassengerService,
        finalMileageKm: Int,
    ) {
        // Both checks throw IllegalArgumentException before any request is sent.
        require(companyId > 0L && service.id > 0L)
        require(finalMileageKm in 0..9_999_999)
        // The expected_* values send the service as this client last saw it. The plate is trimmed
        // and uppercased, so " ab123 " is sent as "AB123".
        val data = request("desktop_ops.php", "POST", token, JSONObject().apply {
            put("action", "finish_service_office")
            put("company_id", companyId)
            put("service_id", service.id)
            put("expected_status", service.status.name.lowercase())
            put("expected_driver_membership_id", service.driverMembershipId)
            put("expected_vehicle_plate", service.vehiclePlate.trim().uppercase())
            put("expected_service_date", service.date)
            put("final_mileage_km", finalMileageKm)
        })
        // The reply must echo the same service id, the exact status "completed" and the same
        // mileage. A missing mileage reads as -1, which can never equal an accepted value.
        if (
            data.optLong("service_id") != service.id ||
            data.optString("status") != "completed" ||
            data.optInt("final_mileage_km", -1) != finalMileageKm
        ) {
            // The request itself returned normally, so this unconfirmed finish is reported with
            // 200 and its own error code.
            throw DecaApiException(
                "office_finish_unverified",
                "El servidor no confirmó la finalización. Actualiza el servicio antes de reintentarlo.",
                200,
            )
        }
    }

}
