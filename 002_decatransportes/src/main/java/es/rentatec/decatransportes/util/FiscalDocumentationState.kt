/*
 * Fiscal documentation is either in preparation, with no data, or declared, carrying text,
 * producer details, system id and SHA-256.
 */
package es.rentatec.decatransportes.util

sealed interface FiscalDocumentationState {
    data object Preparation : FiscalDocumentationState
    data class Declaration(
        val text: String,
        val producer: String,
        val subscribedOn: String,
        val producerTaxId: String,
        val systemId: String,
        val documentSha256: String,
    ) : FiscalDocumentationState
}
