/*
 * Holds the code and message read from each preview blocker entry.
 */
package es.rentatec.decatransportes.api

data class CircuitDocumentBlocker(val code: String, val message: String)
