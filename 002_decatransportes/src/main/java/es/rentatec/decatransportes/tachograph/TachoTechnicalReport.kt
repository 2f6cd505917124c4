/*
 * Holds the outcome of a technical check on a tachograph file: overall status and message, hash,
 * parse and authentication results, per-record counts and the record list, plus optional vehicle
 * data. The defaults describe an unparsed, unverified, offline report with no records, so a report
 * can be built from status and message alone.
 */
package es.rentatec.decatransportes.tachograph

data class TachoTechnicalReport(
    val status: TachoTechnicalStatus,
    val message: String,
    val engine: String = "",
    val sha256: String = "",
    val fileType: String = "",
    val parseStatus: TachoTechnicalParseStatus = TachoTechnicalParseStatus.NOT_PARSED,
    val authenticationStatus: TachoTechnicalAuthenticationStatus =
        TachoTechnicalAuthenticationStatus.NOT_VERIFIED,
    val signedRecords: Int = 0,
    val verifiedRecords: Int = 0,
    val failedRecords: Int = 0,
    val unverifiedRecords: Int = 0,
    val records: List<TachoTechnicalRecord> = emptyList(),
    val parseSummary: String = "Contenido no interpretado.",
    val parseError: String = "",
    val authenticationError: String = "",
    val offline: Boolean = true,
    val revocationChecked: Boolean = false,
    val vehicle: TachoTechnicalVehicle? = null
) {
    /**
     * Recomputed from records on every access, one label per record in the same order; empty when
     * records is empty.
     */
    val recordLabels: List<String>
        get() = records.map { it.label }
}
