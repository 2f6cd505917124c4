package es.rentatec.decatransportes.util

import org.json.JSONObject

/**
 * Versión, build y hash de declaración del servidor conocido, aceptados junto a la versión actual.
 */
object FiscalServerCompatibility {
    const val SERVER_PRODUCT_VERSION = "1.9.24"
    const val SERVER_BUILD = 211
    const val SERVER_DECLARATION_SHA256 =
        "797d8e3285275870a6f8ab76967cd5b6202866e206d0fc4c20a49802a4ecd5f5"

    /**
     * Matches only a String version and an Int build, so a build stored as Long or String compares
     * unequal.
     */
    fun isCurrent(row: JSONObject): Boolean =
        row.opt("product_version") == "1.9.38" &&
            row.opt("build") == 225

    fun isKnownServer(row: JSONObject): Boolean =
        row.opt("product_version") == SERVER_PRODUCT_VERSION &&
            row.opt("build") == SERVER_BUILD

    fun supports(row: JSONObject): Boolean = isCurrent(row) || isKnownServer(row)

    /**
     * Devuelve la declaración local si la fila es de la versión actual, o la del servidor conocido
     * si su hash, el NIF del productor y el sistema coinciden; si no, null.
     */
    fun declarationFor(
        row: JSONObject,
        local: FiscalDocumentationState
    ): FiscalDocumentationState.Declaration? {
        val current = local as? FiscalDocumentationState.Declaration ?: return null
        if (isCurrent(row)) return current
        if (!isKnownServer(row)) return null

        val server = FiscalDocumentation.knownServerDeclaration()
            as? FiscalDocumentationState.Declaration ?: return null
        // The bundled server declaration counts only if its hash equals the pinned one and it
        // names the same producer and system as the local one.
        return server.takeIf {
            it.documentSha256 == SERVER_DECLARATION_SHA256 &&
                it.producerTaxId == current.producerTaxId &&
                it.systemId == current.systemId
        }
    }
}
