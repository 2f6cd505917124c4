package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.IncidentSeverity
import es.rentatec.decatransportes.model.IncidentStatus
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerDriverProfile
import es.rentatec.decatransportes.model.PassengerIncident
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.VehicleOpsStatus
import es.rentatec.decatransportes.model.sanitizeDecaSingleLine
import es.rentatec.decatransportes.util.FiscalTestRuntime
import java.util.Locale
import org.json.JSONObject

class DecaApiClient {
    companion object {
        /**
         * These are getters, so every access re-reads FiscalTestRuntime. A changed base address
         * takes effect without rebuilding this object.
         */
        val BASE_URL: String
            get() = FiscalTestRuntime.apiBase
        val ROOT_API_URL: String
            get() = FiscalTestRuntime.rootApiBase
        val WEB_URL: String
            get() = FiscalTestRuntime.webBase

        private fun JSONObject.desktopOpsVehicle() = PassengerVehicle(
            id = optLong("id"),
            internalName = optString("internal_name"),
            plate = optString("plate"),
            makeModel = optString("make_model"),
            seats = optInt("seats"),
            pmr = databaseFlag("pmr"),
            wc = databaseFlag("wc"),
            euroClass = optString("euro_class"),
            mileageKm = optInt("mileage_km"),
            itvExpiry = optString("itv_expiry"),
            insuranceExpiry = optString("insurance_expiry"),
            tachographExpiry = optString("tachograph_expiry"),
            nextMaintenanceDate = optString("next_maintenance_date"),
            nextMaintenanceKm = optInt("next_maintenance_km"),
            status = runCatching {
                // Unknown or misspelled status strings make valueOf throw, and runCatching turns
                // that into AVAILABLE. Reads are case-insensitive because the value is uppercased
                // first.
                VehicleOpsStatus.valueOf(optString("status", "AVAILABLE").uppercase())
            }.getOrDefault(VehicleOpsStatus.AVAILABLE),
            notes = optString("notes"),
            vehicleType = optString("vehicle_type", "bus").ifBlank { "bus" }
        )

        /**
         * Single-line fields are capped by length through sanitizeDecaSingleLine. address,
         * billingNotes and notes are only trimmed, so they keep internal line breaks.
         */
        private fun JSONObject.desktopOpsClient() = PassengerClient(
            id = optLong("id"),
            name = optString("name").sanitizeDecaSingleLine(180),
            taxId = optString("tax_id").sanitizeDecaSingleLine(30).uppercase(),
            contactName = optString("contact_name").sanitizeDecaSingleLine(180),
            phone = optString("phone").sanitizeDecaSingleLine(60),
            email = optString("email").sanitizeDecaSingleLine(180),
            address = optString("address").trim(),
            defaultOrigin = optString("default_origin").sanitizeDecaSingleLine(180),
            defaultDestination = optString("default_destination").sanitizeDecaSingleLine(180),
            billingNotes = optString("billing_notes").trim(),
            notes = optString("notes").trim()
        )

        private fun JSONObject.desktopOpsProfile() = PassengerDriverProfile(
            membershipId = optLong("membership_id"),
            phone = optString("phone"),
            licenseExpiry = optString("license_expiry"),
            capExpiry = optString("cap_expiry"),
            tachographCardExpiry = optString("tachograph_card_expiry"),
            unavailableFrom = optString("unavailable_from"),
            unavailableUntil = optString("unavailable_until"),
            notes = optString("notes")
        )

        private fun JSONObject.desktopOpsIncident() = PassengerIncident(
            id = optLong("id"),
            date = optString("date"),
            serviceId = optLong("service_id"),
            vehiclePlate = optString("vehicle_plate"),
            driverMembershipId = optLong("driver_membership_id"),
            title = optString("title"),
            description = optString("description"),
            severity = runCatching {
                // Unrecognized severity and status values fall back to MEDIUM and OPEN, the same
                // values used when the key is absent.
                IncidentSeverity.valueOf(optString("severity", "MEDIUM").uppercase())
            }.getOrDefault(IncidentSeverity.MEDIUM),
            status = runCatching {
                IncidentStatus.valueOf(optString("status", "OPEN").uppercase())
            }.getOrDefault(IncidentStatus.OPEN),
            cost = optDouble("cost"),
            resolution = optString("resolution"),
            serverId = optLong("server_id"),
            decaDocumentId = optLong("deca_document_id"),
            incidentType = optString("incident_type", "other"),
            canContinue = if (has("can_continue") && !isNull("can_continue")) databaseFlag("can_continue") else null,
            source = optString("source", "desktop"),
            reportedAt = optString("reported_at"),
            driverName = optString("driver_name")
        )

        /**
         * Keeps only ASCII letters and digits after uppercasing, so "1234 abc" becomes "1234ABC"
         * and "ab-12" becomes "AB12". Accented letters such as Ñ fall outside 'A'..'Z' and are
         * dropped. Blank input gives an empty string.
         */
        private fun String.planningMutationNormalizedPlate(): String =
            uppercase(Locale.ROOT).filter { it in 'A'..'Z' || it in '0'..'9' }

        private fun PassengerVehicle.saveDesktopOpsVehicle() = JSONObject().apply {
            put("id", id)
            put("internal_name", internalName)
            put("plate", plate)
            put("make_model", makeModel)
            put("seats", seats)
            put("pmr", pmr)
            put("wc", wc)
            put("euro_class", euroClass)
            put("mileage_km", mileageKm)
            put("itv_expiry", itvExpiry)
            put("insurance_expiry", insuranceExpiry)
            put("tachograph_expiry", tachographExpiry)
            put("next_maintenance_date", nextMaintenanceDate)
            put("next_maintenance_km", nextMaintenanceKm)
            // Written in lowercase. The reader uppercases before valueOf, so the value
            // round-trips.
            put("status", status.name.lowercase())
            put("notes", notes)
            put("vehicle_type", vehicleType)
        }

        /**
         * Values are written as held. Sanitizing happens only when reading.
         */
        private fun PassengerClient.saveDesktopOpsClient() = JSONObject().apply {
            put("id", id)
            put("name", name)
            put("tax_id", taxId)
            put("contact_name", contactName)
            put("phone", phone)
            put("email", email)
            put("address", address)
            put("default_origin", defaultOrigin)
            put("default_destination", defaultDestination)
            put("billing_notes", billingNotes)
            put("notes", notes)
        }

        private fun PassengerDriverProfile.saveDesktopOpsProfile() = JSONObject().apply {
            put("membership_id", membershipId)
            put("phone", phone)
            put("license_expiry", licenseExpiry)
            put("cap_expiry", capExpiry)
            put("tachograph_card_expiry", tachographCardExpiry)
            put("unavailable_from", unavailableFrom)
            put("unavailable_until", unavailableUntil)
            put("notes", notes)
        }

        private fun PassengerIncident.saveDesktopOpsIncident() = JSONObject().apply {
            put("id", id)
            put("date", date)
            put("service_id", serviceId)
            put("vehicle_plate", vehiclePlate)
            put("driver_membership_id", driverMembershipId)
            put("title", title)
            put("description", description)
            // Enum names are lowercased here to match what the reader accepts after uppercasing.
            put("severity", severity.name.lowercase())
            put("status", status.name.lowercase())
            put("cost", cost)
            put("resolution", resolution)
            put("server_id", serverId)
            put("deca_document_id", decaDocumentId)
            put("incident_type", incidentType)
            // A null canContinue leaves the key out entirely, which the reader maps back to null.
            canContinue?.let { put("can_continue", it) }
            put("source", source)
            put("reported_at", reportedAt)
            put("driver_name", driverName)
        }
    }
}
