package es.rentatec.decatransportes.util

/**
 * The producer's responsible declaration for VERI*FACTU, the known server's declaration and the
 * pre-production proof. No part of the program ships the declaration text, so the documentation
 * stays in preparation and there is no proof: production sending stays off.
 */
object FiscalDocumentation {
    fun load(): FiscalDocumentationState = FiscalDocumentationState.Preparation

    fun knownServerDeclaration(): FiscalDocumentationState = FiscalDocumentationState.Preparation

    fun preproductionProof(): FiscalPreproductionProof? = null
}
