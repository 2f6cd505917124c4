/*
 * Pairs each of the two invoice states with a Spanish text label.
 */
package es.rentatec.decatransportes.model

enum class PassengerInvoiceStatus(val label: String) {
    ISSUED("Pendiente"),
    PAID("Cobrada"),
}
