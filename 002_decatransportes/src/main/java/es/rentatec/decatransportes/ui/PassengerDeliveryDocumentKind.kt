/*
 * Enumerates the two document kinds, WORK_ORDER and QUOTE, with no other data.
 */
package es.rentatec.decatransportes.ui

enum class PassengerDeliveryDocumentKind { WORK_ORDER, QUOTE }
