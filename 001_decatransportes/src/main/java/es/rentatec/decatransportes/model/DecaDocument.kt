/*
 * Holds one transport service record as an immutable value, together with version-link fields,
 * optional team-driving and Canarias data, and circuit period fields; its only logic is the
 * derived driver label built from those driver fields.
 */
package es.rentatec.decatransportes.model

/**
 * primaryConductor defaults to conductor. In driverLabel, the document drivers are used only when
 * exactly two of them have non-blank names: names "A" and "" fall back to primary "A" and
 * secondary "B", giving "A / B". If both of those are blank, the label is conductor.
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
    val secondaryDriverMembershipId: Long = 0L,
    val documentDrivers: List<DecaDocumentDriver> = emptyList(),
    val canarias: CanariasDetails? = null,
    val canariasKnown: Boolean = false,
    val clientRegistrationStatus: String = "",
    val documentNotificationStatus: String = "",
    val standaloneCircuit: Boolean = false,
    val historyTypeVerified: Boolean = false,
    val legacyCircuit: Boolean = false,
    val circuitPeriodStart: String = "",
    val circuitPeriodEnd: String = "",
    val circuitSnapshotHash: String = "",
    val totalPasajeros: Int = 0,
) {
    // For team driving, uses the two named document drivers if present, otherwise the
    // primary and secondary conductors, falling back to the plain conductor.
    val driverLabel: String
        get() = if (teamDriving) documentDrivers.map { it.name }.filter { it.isNotBlank() }.takeIf { it.size == 2 }?.joinToString(" / ") ?: listOf(primaryConductor, secondaryConductor).filter{ it.isNotBlank() }.joinToString(" / ").ifBlank { conductor } else conductor
}
