/*
 * Holds one versioned transport document with its vehicle, client, route, service and driver
 * fields, plus optional Canary Islands details, and derives a driver label for display.
 */
package es.rentatec.decatransportes.model

/**
 * primaryConductor defaults to conductor only at construction; copy() passes the existing
 * primaryConductor, so changing conductor through copy leaves it unchanged.
 */
data class DecaDocument(
    val id: Long,
    val companyMembershipId: Long,
    val createdAt: String,
    val matricula: String,
    val empresaContratante: String,
    val cifContratante: String,
    val origen: String,
    val destino: String,
    val fechaServicio: String,
    val conductor: String,
    val tipoServicio: String,
    val detalleServicio: String,
    val version: Int,
    val replacesDocumentId: Long,
    val supersededById: Long,
    val isCurrent: Boolean,
    val modificationReason: String,
    val pdfUrl: String,
    val teamDriving: Boolean = false,
    val primaryConductor: String = conductor,
    val secondaryConductor: String = "",
    val secondaryDriverMembershipId: Long = 0,
    val documentDrivers: List<DecaDocumentDriver> = emptyList(),
    val canarias: CanariasDetails? = null,
    val canariasKnown: Boolean = false,
    val clientRegistrationStatus: String = "",
) {
    // Team driving: both driver names when exactly two are known, else the primary/secondary pair, else the single conductor.
    val driverLabel: String
        get() = when {
            // For example, drivers named "Ana", "" and "Luis" give two non-blank names and produce
            // "Ana / Luis". Three non-blank names fall through to the next branch.
            teamDriving && documentDrivers.map { it.name }.filter { it.isNotBlank() }.size == 2 ->
                documentDrivers.map { it.name }.filter { it.isNotBlank() }.joinToString(" / ")
            // When both the primary and secondary names are blank, ifBlank falls back to
            // conductor.
            teamDriving ->
                listOf(primaryConductor, secondaryConductor).filter { it.isNotBlank() }.joinToString(" / ").ifBlank { conductor }
            else -> conductor
        }

}
