/*
 * Pairs a hash string with a reason string, with no checks on either.
 */
package es.rentatec.decatransportes.tachograph

data class TachoComplianceExcluded(val hash: String, val reason: String)
