/*
 * Enumerates six file kinds an electronic invoice can involve.
 */
package es.rentatec.decatransportes.ui

enum class ElectronicInvoiceFileKind {
    XML,
    SIGNED,
    CERTIFICATE,
    RECEIPT,
    BUNDLE,
    VALIDATION_REPORT,
}
