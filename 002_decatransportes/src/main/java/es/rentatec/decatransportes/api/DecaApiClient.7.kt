package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.FleetLocationSnapshot
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.model.RemoteService
import es.rentatec.decatransportes.model.isSchoolRoute
import es.rentatec.decatransportes.model.parseRemoteService
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// Calls that sync the fleet, clients and services to the server, send driver notifications,
// and read services and GPS positions.
class DecaApiClient {
    fun syncDirectory(
        token: String,
        companyId: Long,
        vehicles: List<PassengerVehicle>,
        clients: List<PassengerClient>,
    ): String {
        val vehiclesJson = JSONArray().apply {
            vehicles.forEach { item ->
                put(
                    JSONObject().apply {
                        put("id", item.id)
                        put("internal_name", item.internalName)
                        // Plates are trimmed and uppercased, so " 1234abc " is sent as "1234ABC".
                        // Tax ids and plates in the other payloads get the same treatment.
                        put("plate", item.plate.trim().uppercase())
                        put("vehicle_type", item.vehicleType)
                        put("make_model", item.makeModel)
                        put("seats", item.seats)
                        put("pmr", item.pmr)
                        put("wc", item.wc)
                        put("euro_class", item.euroClass)
                        put("mileage_km", item.mileageKm)
                        put("itv_expiry", item.itvExpiry)
                        put("insurance_expiry", item.insuranceExpiry)
                        put("tachograph_expiry", item.tachographExpiry)
                        put("next_maintenance_date", item.nextMaintenanceDate)
                        put("next_maintenance_km", item.nextMaintenanceKm)
                        // Status is sent as the lowercase enum name.
                        put("status", item.status.name.lowercase())
                        put("notes", item.notes)
                    },
                )
            }
        }
        val clientsJson = JSONArray().apply {
            clients.forEach { item ->
                put(
                    JSONObject().apply {
                        put("id", item.id)
                        put("name", item.name)
                        put("tax_id", item.taxId.trim().uppercase())
                        put("contact_name", item.contactName)
                        put("phone", item.phone)
                        put("email", item.email)
                        put("address", item.address)
                        put("default_origin", item.defaultOrigin)
                        put("default_destination", item.defaultDestination)
                        put("billing_notes", item.billingNotes)
                        put("notes", item.notes)
                    },
                )
            }
        }
        val json = request(
            path = "directory.php",
            method = "POST",
            token = token,
            body = JSONObject().apply {
                put("action", "sync")
                put("company_id", companyId)
                put("vehicles", vehiclesJson)
                put("clients", clientsJson)
            },
        )
        // This text is returned when the server reply has no "message" field.
        return json.optString("message", "Flota y Clientes sincronizados.")
    }

    fun deleteService(token: String, companyId: Long, sourceId: Long): String {
        val json = request(
            path = "services.php",
            method = "POST",
            token = token,
            body = JSONObject().apply {
                put("action", "delete")
                put("company_id", companyId)
                put("source_id", sourceId)
            },
        )
        return json.optString("message", "Servicio eliminado.")
    }

    /**
     * Both notify calls post to the root API URL rather than through the path used by request().
     */
    fun notifyServiceDriver(token: String, companyId: Long, service: PassengerService, decaDocumentId: Long): Boolean {
        val json = requestUrl(
            url = "${ROOT_API_URL}notify_service_driver.php",
            method = "POST",
            token = token,
            body = JSONObject().apply {
                put("company_id", companyId)
                put("driver_membership_id", service.driverMembershipId)
                // The service id is sent as a string, while company and driver ids stay numeric.
                put("service_id", service.id.toString())
                put("reference", service.reference)
                put("date", service.date)
                put("start_time", service.startTime)
                put("origin", service.origin)
                put("destination", service.destination)
                put("deca_document_id", decaDocumentId)
            },
        )
        // A reply without a "delivered" field counts as not delivered.
        return json.optBoolean("delivered", false)
    }

    fun notifyCircuitDriver(token: String, companyId: Long, services: List<PassengerService>, driverMembershipId: Long): Boolean {
        // Trips are ordered by date, start time, trip day and id, so the first and last entries
        // are the circuit's start and end, and ties still give a fixed order.
        val ordered = services.sortedWith(
            compareBy<PassengerService> { it.date }.thenBy { it.startTime }.thenBy { it.tripDay }.thenBy { it.id },
        )
        // With no services there is nothing to describe, so this returns false without sending a
        // request.
        val first = ordered.firstOrNull() ?: return false
        val last = ordered.last()
        // This is the largest tripTotalDays, raised to at least 1. For example, trips with 0 and 3
        // give 3, and all zeros give 1. If that yields null, the count of distinct dates is used
        // instead, also at least 1.
        val days = ordered.maxOfOrNull { it.tripTotalDays }?.coerceAtLeast(1) ?: ordered.map { it.date }.distinct().size.coerceAtLeast(1)
        // A blank trip name on the first trip is sent as "Circuito".
        val reference = first.tripName.ifBlank { "Circuito" }
        // The id and document sent are those of the earliest trip assigned to this driver, or of
        // the first trip if none is assigned to them.
        val representative = ordered.firstOrNull { it.driverMembershipId == driverMembershipId } ?: first
        val json = requestUrl(
            url = "${ROOT_API_URL}notify_service_driver.php",
            method = "POST",
            token = token,
            body = JSONObject().apply {
                put("notification_type", "circuit_confirmed")
                put("company_id", companyId)
                put("driver_membership_id", driverMembershipId)
                put("service_id", representative.id.toString())
                put("reference", reference)
                put("date", first.date)
                put("start_time", first.startTime)
                // The origin comes from the first trip and the destination from the last, so the
                // message covers the whole circuit.
                put("origin", first.origin)
                put("destination", last.destination)
                put("deca_document_id", representative.decaDocumentId)
                put("circuit_start_date", first.date)
                put("circuit_end_date", last.date)
                put("circuit_days", days)
                put("circuit_trips", ordered.size)
            },
        )
        return json.optBoolean("delivered", false)
    }

    fun syncServices(
        token: String,
        companyId: Long,
        services: List<PassengerService>,
    ): String {
        val array = JSONArray().apply {
            // Las rutas escolares y las tareas de vehículo no se sincronizan aquí.
            services.filterNot { it.isSchoolRoute() || it.isVehicleTask() }.forEach { item ->
                put(
                    JSONObject().apply {
                        put("id", item.id)
                        put("reference", item.reference)
                        put("status", item.status.name.lowercase())
                        put("date", item.date)
                        put("start_time", item.startTime)
                        put("end_time", item.endTime)
                        put("client_name", item.clientName)
                        put("client_tax_id", item.clientTaxId.trim().uppercase())
                        put("contact_name", item.contactName)
                        put("contact_phone", item.contactPhone)
                        put("origin", item.origin)
                        put("destination", item.destination)
                        put("passengers", item.passengers)
                        put("service_type", item.serviceType)
                        put("details", item.details)
                        put("intermediate_stops", item.intermediateStops)
                        put("vehicle_plate", item.vehiclePlate.trim().uppercase())
                        put("driver_membership_id", item.driverMembershipId)
                        put("driver_name", item.driverName)
                        put("driver_tax_id", item.driverTaxId.trim().uppercase())
                        put("trip_group_id", item.tripGroupId)
                        put("trip_name", item.tripName)
                        put("trip_day", item.tripDay)
                        put("trip_total_days", item.tripTotalDays)
                        put("notes", item.notes)
                        put("deca_document_id", item.decaDocumentId)
                    },
                )
            }
        }
        val json = request(
            path = "services.php",
            method = "POST",
            token = token,
            body = JSONObject().apply {
                put("action", "sync")
                put("company_id", companyId)
                put("services", array)
            },
        )
        return json.optString("message", "Servicios sincronizados.")
    }

    fun services(token: String, companyId: Long, limit: Int = 1000): List<RemoteService> {
        val companyQuery = URLEncoder.encode(companyId.toString(), Charsets.UTF_8.name())
        // The limit is clamped to 1..1000, so 5000 becomes 1000 and 0 or negatives become 1.
        val safeLimit = limit.coerceIn(1, 1000)
        val json = request(
            path = "services.php?company_id=$companyQuery&limit=$safeLimit",
            method = "GET",
            token = token,
            body = null,
        )
        // A response without a "services" array gives an empty list, and entries that are not
        // objects are skipped.
        val array = json.optJSONArray("services") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(parseRemoteService(item))
            }
        }
    }

    fun fleetLocations(token: String, companyId: Long): FleetLocationSnapshot {
        // A companyId of 0 or below throws IllegalArgumentException before any request is made.
        require(companyId > 0L) { "Selecciona una empresa válida para consultar el GPS." }
        val json = request(
            path = "fleet_locations.php?company_id=$companyId",
            method = "GET",
            token = token,
            body = null,
            responseLimitBytes = 1024 * 1024,
        )
        return parseFleetLocations(json, companyId)
    }
}
