/*
 * Pairs each of the four fiscal-record actions with a wire identifier and a Spanish display label,
 * so callers pick whichever string they need.
 */
package es.rentatec.decatransportes.api

enum class VerifactuAction(
    val wire: String,
    val label: String
) {
    RETRY("vf_retry_record", "Reintentar envío"),
    RECONCILE("vf_reconcile_record", "Comprobar registro en AEAT"),
    SUBSANATE("vf_subsanate", "Subsanar datos del registro"),
    CANCEL("vf_cancel_record", "Anular registro fiscal")
}
