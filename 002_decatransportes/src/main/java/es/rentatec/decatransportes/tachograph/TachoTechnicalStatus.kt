/*
 * Lists the three overall outcomes that a TachoTechnicalReport's status field can take.
 */
package es.rentatec.decatransportes.tachograph

enum class TachoTechnicalStatus {
    COMPLETED,
    NOT_AVAILABLE,
    FAILED
}
