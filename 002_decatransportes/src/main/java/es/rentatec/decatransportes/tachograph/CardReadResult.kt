/*
 * Bundles the raw bytes read from a card with a TachoOverview of them.
 */
package es.rentatec.decatransportes.tachograph

data class CardReadResult(val bytes: ByteArray, val overview: TachoOverview)
