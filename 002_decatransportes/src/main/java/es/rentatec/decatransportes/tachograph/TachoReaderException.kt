/*
 * Signals a reader error through a plain message, with no cause attached.
 */
package es.rentatec.decatransportes.tachograph

class TachoReaderException(message: String) : Exception(message)
