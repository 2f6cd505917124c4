/*
 * Pairs a name with a raw status string and turns them into a Spanish display label.
 */
package es.rentatec.decatransportes.tachograph

data class TachoTechnicalRecord(
    val name: String,
    val status: String,
) {
    /**
     * Matching is exact and case-sensitive; any status other than the three listed, including
     * unknown ones, reads as not verified.
     */
    val label: String
        get() = when (status) {
            "VERIFIED" -> "$name · firma y cadena verificadas"
            "DATA_SIGNATURE_INVALID" -> "$name · firma de datos ausente o no válida"
            "CERTIFICATE_VERIFICATION_FAILED" -> "$name · certificado no verificado o no disponible"
            else -> "$name · no verificado"
        }
}
