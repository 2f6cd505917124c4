package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.MultiAutocarUnit
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.model.SchoolPlanning
import es.rentatec.decatransportes.model.isSchoolRoute
import es.rentatec.decatransportes.model.sanitizeDecaSingleLine
import es.rentatec.decatransportes.util.putServiceDispatchFields
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class DecaApiClient {
    fun multiAutocarRequest(
        companyId: Long,
        service: PassengerService,
        units: List<MultiAutocarUnit>,
        requestKey: String,
        cashUnit: Int? = null,
    ): JSONObject {
        // validateUnits returns null only when the unit list is acceptable.
        require(SchoolPlanning.validateUnits(units) == null)
        // Only a new service (id 0) that is neither a circuit stage nor a school route can be
        // split across units.
        require(!service.isCircuitStage && !service.isSchoolRoute && service.id == 0L)
        // Cash is ready when the service does not collect cash, or every unit sets collectCash
        // itself, or cashUnit picks a unit with an assigned driver. cashUnit is 1-based: with 3
        // units, cashUnit = 2 checks units[1], and 0 or 4 fails.
        val cashReady = !service.collectCash || units.all { it.collectCash != null } ||
            cashUnit?.let { it in 1..units.size && units[it - 1].driverMembershipId > 0L } == true
        require(cashReady) { "Selecciona el conductor que cobrará." }
        // The copy always goes out as PLANNED with no DECA document. Text fields are trimmed to
        // their length limits. Locale.ROOT keeps the tax id's uppercasing independent of the
        // device language.
        val clean = service.copy(
            status = PassengerServiceStatus.PLANNED,
            clientName = sanitizeDecaSingleLine(service.clientName, 180),
            clientTaxId = sanitizeDecaSingleLine(service.clientTaxId, 30).uppercase(Locale.ROOT),
            origin = sanitizeDecaSingleLine(service.origin, 180),
            destination = sanitizeDecaSingleLine(service.destination, 180),
            decaDocumentId = 0L,
        )
        val json = serviceJson(clean)
        // The cash unit is sent only when the service collects cash. Otherwise the key is omitted.
        if (service.collectCash && cashUnit != null) json.put("collect_cash_unit", cashUnit)
        return JSONObject()
            .put("company_id", companyId).put("request_key", requestKey).put("record", json)
            .put("units", JSONArray(units.map { it.json() }))
    }

    private fun serviceJson(s: PassengerService) = JSONObject().apply {
        // The lowercased enum name gives "planned" for PLANNED, the value stagePcRevision expects
        // back.
        put("id", s.id); put("reference", s.reference); put("status", s.status.name.lowercase())
        put("date", s.date); put("start_time", s.startTime); put("end_time", s.endTime)
        put("client_id", s.clientId); put("client_name", s.clientName); put("client_tax_id", s.clientTaxId)
        put("contact_name", s.contactName); put("contact_phone", s.contactPhone)
        put("origin", s.origin); put("destination", s.destination); put("passengers", s.passengers)
        put("service_type", s.serviceType); put("details", s.details); put("intermediate_stops", s.intermediateStops)
        put("vehicle_plate", s.vehiclePlate); put("driver_membership_id", s.driverMembershipId)
        put("driver_name", s.driverName); put("driver_tax_id", s.driverTaxId)
        put("team_driving", s.teamDriving)
        put("secondary_driver_membership_id", s.secondaryDriverMembershipId)
        put("secondary_driver_name", s.secondaryDriverName)
        put("secondary_driver_tax_id", s.secondaryDriverTaxId)
        // Segments and their revision are sent only for edited occupancy. An untouched service
        // carries neither key.
        if (s.occupancyDirty) {
            put(
                "occupancy_segments",
                JSONArray(s.occupancyLegs.map {
                    JSONObject()
                        .put("start", it.start)
                        .put("end", it.end)
                }),
            )
            put("occupancy_revision", s.occupancyRevision)
        }
        putServiceDispatchFields(this, s)
        put("sale_price", s.salePrice); put("estimated_km", s.estimatedKm); put("fuel_cost", s.fuelCost)
        put("toll_cost", s.tollCost); put("parking_cost", s.parkingCost); put("driver_cost", s.driverCost)
        put("other_cost", s.otherCost); put("notes", s.notes); put("trip_group_id", s.tripGroupId)
        put("trip_name", s.tripName); put("trip_day", s.tripDay); put("trip_total_days", s.tripTotalDays)
        put("deca_document_id", s.decaDocumentId); put("deca_needs_update", s.decaNeedsUpdate)
        put("deca_generated_at", s.decaGeneratedAt)
        put("driver_state", s.driverState); put("driver_seen_at", s.driverSeenAt)
        put("driver_started_at", s.driverStartedAt); put("driver_finished_at", s.driverFinishedAt)
        put("final_mileage_km", s.finalMileageKm)
        put("created_at", s.createdAt); put("updated_at", s.updatedAt)
    }

    fun stagePcRevision(
        token: String,
        companyId: Long,
        service: PassengerService,
        circuitLeg: Boolean = false,
    ): String {
        // Only a saved service that already has a DECA document can be staged.
        require(companyId > 0L && service.id > 0L && service.decaDocumentId > 0L)
        val body = JSONObject()
            .put("company_id", companyId)
            .put(
                "action",
                if (circuitLeg) "pc_stage_circuit_leg_revision" else "pc_stage_revision",
            )
            .put("entity", "service")
            .put("record", serviceJson(service))
        val response = request("desktop_ops.php", "POST", token, body)
        val record = response.optJSONObject("record")
            ?: throw DecaApiException(
                "invalid_response",
                "El servidor no confirmó la ficha preparada.",
                500,
            )
        val revision = record.optString("mobile_revision")
        // The response must echo the same id and DECA document, status "planned", a raised
        // needs-update flag, and a revision of exactly 64 lowercase hex characters. Anything else
        // is refused rather than returned.
        require(
            record.optLong("id") == service.id &&
                record.optString("status") == "planned" &&
                record.optLong("deca_document_id") == service.decaDocumentId &&
                databaseFlag(record, "deca_needs_update") &&
                revision.matches(Regex("^[a-f0-9]{64}$")),
        ) { "El servidor devolvió una ficha preparada incompatible. Recarga antes de continuar." }
        return revision
    }

    fun saveDesktopOps(token: String, companyId: Long, data: PassengerOpsData, stageCircuit: Boolean = false): JSONObject {
        // Each check blocks the whole save when any service uses a feature the server has not
        // reported supporting, so those fields are never sent to it.
        require(
            data.serviceDispatchSupported ||
                data.services.none {
                    it.collectCash || it.loadingPlace.isNotBlank() ||
                        it.loadingLatitude != null || it.loadingLongitude != null
                },
        ) { "Actualiza el servidor antes de guardar los nuevos datos del servicio." }
        require(
            data.occupancySupported ||
                data.services.none { it.occupancyDirty },
        ) { "Actualiza el servidor antes de guardar horarios de trayectos." }
        require(
            data.serviceTeamSupported ||
                data.services.none {
                    it.teamDriving || it.secondaryDriverMembershipId > 0L
                },
        ) { "Actualiza la API del servidor antes de guardar servicios con conducción en equipo." }
        val body =
            JSONObject().put("company_id", companyId).put("last_id", data.lastId)
        // stageCircuit takes precedence over the snapshot action. With neither set, the body
        // carries no "action" key.
        if (stageCircuit) body.put("action", "pc_stage_circuit") else if (
            data.pcRevisionStageSupported
        ) {
            body.put("action", "pc_safe_snapshot")
        }
        body.put("services", JSONArray().apply { data.services.forEach { put(serviceJson(it)) } })
            .put("vehicles", JSONArray().apply { data.vehicles.forEach { put(vehicleJson(it)) } })
            .put("clients", JSONArray().apply { data.clients.forEach { put(clientJson(it)) } })
            .put("driver_profiles", JSONArray().apply { data.driverProfiles.forEach { put(profileJson(it)) } })
            .put("incidents", JSONArray().apply { data.incidents.forEach { put(incidentJson(it)) } })
        return request("desktop_ops.php", "POST", token, body)
    }

}
