/*
 * Checks whether a server row, read as JSON with product_version and build fields, matches one of
 * two accepted server releases, and picks the fiscal declaration that applies to it.
 */
package es.rentatec.decatransportes.util

import org.json.JSONObject

object FiscalServerCompatibility {
    const val SERVER_PRODUCT_VERSION = "1.9.24"
    const val SERVER_BUILD = 211
    const val SERVER_DECLARATION_SHA256 =
        "797d8e3285275870a6f8ab76967cd5b6202866e206d0fc4c20a49802a4ecd5f5"

    fun isCurrent(row: JSONObject): Boolean =
        row.opt("product_version") == "1.9.29" &&
            row.opt("build") == 216

    fun isKnownServer(row: JSONObject): Boolean =
        row.opt("product_version") == SERVER_PRODUCT_VERSION &&
            row.opt("build") == SERVER_BUILD

    fun supports(row: JSONObject): Boolean = isCurrent(row) || isKnownServer(row)

    /**
     * Returns null unless local is a Declaration. The current release reuses the local
     * declaration. The known older release gets the stored server declaration only if its hash,
     * producer tax id and system id all match.
     */
    fun declarationFor(row: JSONObject, local: FiscalDocumentationState): FiscalDocumentationState.Declaration? {
        val current = local as? FiscalDocumentationState.Declaration ?: return null
        return when {
            isCurrent(row) -> current
            isKnownServer(row) -> (FiscalDocumentation.knownServerDeclaration() as? FiscalDocumentationState.Declaration)?.takeIf {
                it.documentSha256 == SERVER_DECLARATION_SHA256 &&
                    it.producerTaxId == current.producerTaxId &&
                    it.systemId == current.systemId
            }
            else -> null
        }
    }
}
