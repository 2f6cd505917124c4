/*
 * Builds the JSON body for creating a transport document and can also derive RouteDefaults from
 * the same fields. toJson validates as it builds: a bad driver pairing or a missing saved-service
 * revision throws IllegalArgumentException, so callers must handle it before sending anything.
 */
package es.rentatec.decatransportes.model

import org.json.JSONObject

data class CreateDocumentRequest(
    val companyId: Long,
    val driverMembershipId: Long? = null,
    val matricula: String,
    val fechaServicio: String,
    val empresaContratante: String,
    val cifContratante: String,
    val origen: String,
    val destino: String,
    val tipoServicio: String,
    val detalleServicio: String,
    val replacesDocumentId: Long = 0L,
    val modificationReason: String = "",
    val teamDriving: Boolean? = null,
    val secondaryDriverMembershipId: Long? = null,
    val mobileServiceId: Long = 0L,
    val mobileExpectedRevision: String = "",
    val mobileKeepPlanned: Boolean = false,
    val canarias: CanariasDetails? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("company_id", companyId)
        put("canarias_capable", true)
        // The canarias key is always present and holds JSON null when no details are given.
        put("canarias", canarias?.toJson() ?: JSONObject.NULL)
        // A null or non-positive driver id leaves the key out entirely.
        driverMembershipId?.takeIf { it > 0L }?.let { put("driver_membership_id", it) }
        teamDriving?.let { team ->
            put("team_driving", team)
            if (team) {
                val first = driverMembershipId ?: 0L
                val second = secondaryDriverMembershipId ?: 0L
                // Team driving needs two positive, distinct ids; for example, 7 and 7, or 7 and
                // null, both throw. When teamDriving is false, only the flag is sent.
                if (first <= 0L || second <= 0L || first == second) {
                    throw IllegalArgumentException("Selecciona dos conductores distintos de la empresa.")
                }
                put("secondary_driver_membership_id", second)
            }
        }
        // Each single-line field goes through sanitizeDecaSingleLine with its own limit, such as
        // 30 here. Uppercasing happens after sanitising.
        put("matricula", sanitizeDecaSingleLine(matricula, 30).uppercase())
        put("fecha_servicio", sanitizeDecaSingleLine(fechaServicio, 10))
        put("empresa_contratante", sanitizeDecaSingleLine(empresaContratante, 180))
        put("cif_contratante", sanitizeDecaSingleLine(cifContratante, 30).uppercase())
        put("origen", sanitizeDecaSingleLine(origen, 180))
        put("destino", sanitizeDecaSingleLine(destino, 180))
        put("tipo_servicio", sanitizeDecaSingleLine(tipoServicio, 50))
        put("detalle_servicio", detalleServicio)
        // The trimmed reason is sent only together with a positive replaced id.
        if (replacesDocumentId > 0L) {
            put("replaces_document_id", replacesDocumentId)
            put("modification_reason", modificationReason.trim())
        }
        if (mobileServiceId > 0L) {
            // The saved service revision must be a 64-char lowercase hex digest
            require(mobileExpectedRevision.matches(Regex("^[a-f0-9]{64}$"))) {
                "Falta la revisión del servicio guardado."
            }
            // The revision is checked before any mobile key is written.
            put("mobile_service_id", mobileServiceId)
            put("mobile_expected_revision", mobileExpectedRevision)
            // The keep-planned flag is sent only when true.
            if (mobileKeepPlanned) put("mobile_keep_planned", true)
        }
        put("app_version", 1)
        put("client_platform", "windows")
    }

    /**
     * A null driver id becomes 0L, and the date, replacement and mobile fields are not carried
     * over.
     */
    fun toDefaults(): RouteDefaults = RouteDefaults(
        driverMembershipId = driverMembershipId ?: 0L,
        matricula = matricula,
        empresaContratante = empresaContratante,
        cifContratante = cifContratante,
        origen = origen,
        destino = destino,
        tipoServicio = tipoServicio,
        detalleServicio = detalleServicio
    )
}
