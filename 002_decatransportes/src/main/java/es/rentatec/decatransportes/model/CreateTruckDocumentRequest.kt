/*
 * Holds the data for a truck document request and turns it into a JSON object, with one snake_case
 * key per field plus fixed client keys.
 */
package es.rentatec.decatransportes.model

import org.json.JSONObject

data class CreateTruckDocumentRequest(
    val companyId: Long,
    val driverMembershipId: Long,
    val vehicleId: Long,
    val trailerId: Long,
    val transportScope: String,
    val serviceDate: String,
    val contractualShipperName: String,
    val contractualShipperTaxId: String,
    val contractualShipperAddress: String,
    val origin: String,
    val destination: String,
    val goodsNature: String,
    val goodsQuantity: String,
    val specialCirculationAuth: String,
    val observations: String,
    val replacesDocumentId: Long = 0L,
    val modificationReason: String = ""
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("company_id", companyId)
        put("driver_membership_id", driverMembershipId)
        put("vehicle_id", vehicleId)
        put("trailer_id", trailerId)
        put("transport_scope", transportScope)
        put("service_date", serviceDate)
        // Only the free-text fields are trimmed; ids, transport scope and service date are sent
        // exactly as given.
        put("contractual_shipper_name", contractualShipperName.trim())
        put("contractual_shipper_tax_id", contractualShipperTaxId.trim())
        put("contractual_shipper_address", contractualShipperAddress.trim())
        put("origin", origin.trim())
        put("destination", destination.trim())
        put("goods_nature", goodsNature.trim())
        put("goods_quantity", goodsQuantity.trim())
        put("special_circulation_auth", specialCirculationAuth.trim())
        put("observations", observations.trim())
        // With the default id of 0 (or any negative id) both replacement keys are left out, so any
        // modificationReason given without a positive id is dropped.
        if (replacesDocumentId > 0L) {
            put("replaces_document_id", replacesDocumentId)
            put("modification_reason", modificationReason.trim())
        }
        // These two constant keys are added to every request whatever the field values.
        put("app_version", 1)
        put("client_platform", "windows")
    }
}
