/*
 * Lists the three technical parse outcomes: parsed, failed and not parsed.
 */
package es.rentatec.decatransportes.tachograph

enum class TachoTechnicalParseStatus { PARSED, FAILED, NOT_PARSED }
