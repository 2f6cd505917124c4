package es.rentatec.decatransportes.util

import org.json.JSONObject

object FiscalServerCompatibility {
    /** Versión del servidor conocido que se acepta aunque no coincida con la de la App. */
    const val SERVER_PRODUCT_VERSION = "1.9.24"
    const val SERVER_BUILD = 211
    const val SERVER_DECLARATION_SHA256 =
        "797d8e3285275870a6f8ab76967cd5b6202866e206d0fc4c20a49802a4ecd5f5"

    /**
     * Build must be a JSON integer; a string "222" or a long value fails the `as? Int` check.
     */
    fun isCurrent(row: JSONObject): Boolean =
        row.opt("product_version") == "1.9.35" &&
            (row.opt("build") as? Int) == 222

    /** Servidor conocido con una versión distinta de la de la App. */
    fun isKnownServer(row: JSONObject): Boolean =
        row.opt("product_version") == SERVER_PRODUCT_VERSION &&
            (row.opt("build") as? Int) == SERVER_BUILD

    fun supports(row: JSONObject): Boolean = isCurrent(row) || isKnownServer(row)

    /**
     * Con el servidor actual devuelve la declaración local; con el servidor conocido, su declaración solo si
     * el hash y los identificadores del productor y del sistema coinciden.
     */
    fun declarationFor(
        row: JSONObject,
        local: FiscalDocumentationState,
    ): FiscalDocumentationState.Declaration? {
        // Without a local declaration nothing is returned, even for a supported server.
        val current = local as? FiscalDocumentationState.Declaration ?: return null
        if (isCurrent(row)) return current
        if (!isKnownServer(row)) return null
        val server = FiscalDocumentation.knownServerDeclaration()
            as? FiscalDocumentationState.Declaration ?: return null
        // The known server's declaration is accepted only if its hash equals the pinned constant
        // and its producer and system ids match the local ones.
        return server.takeIf {
            it.documentSha256 == SERVER_DECLARATION_SHA256 &&
                it.producerTaxId == current.producerTaxId &&
                it.systemId == current.systemId
        }
    }
}
