/*
 * Names the three compliance policies; UNKNOWN is the default in the options.
 */
package es.rentatec.decatransportes.tachograph

enum class TachoCompliancePolicy { GENERAL, PASSENGER_OCCASIONAL, UNKNOWN }
