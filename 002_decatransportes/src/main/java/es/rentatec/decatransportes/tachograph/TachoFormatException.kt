/*
 * Extends IllegalArgumentException, so handlers catching that type also catch tachograph format
 * errors.
 */
package es.rentatec.decatransportes.tachograph

class TachoFormatException(message: String) : IllegalArgumentException(message)
