/*
 * Describes a reader by name, card presence and a problem message that defaults to empty.
 */
package es.rentatec.decatransportes.tachograph

data class ReaderDevice(val name: String, val cardPresent: Boolean, val problem: String = "")
