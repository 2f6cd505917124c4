/*
 * Maps paths under two known API bases onto a per-module store script that receives the endpoint
 * as a query parameter; other bases are concatenated unchanged.
 */
package es.rentatec.decatransportes.api

import java.net.URLDecoder
import java.net.URLEncoder

internal fun vultorApiRoute(base: String, path: String, module: String): String {
    val endpoint = path.substringBefore('?')
    if (base !in setOf("https://fleet-portal.example/passengers/api/", "https://fleet-portal.example/cargo/api/")) {
        return base + path
    }
    require(module in setOf("viajeros", "mercancias") &&
        Regex("^[a-z0-9_]+\\.php$").matches(endpoint)) { "Ruta Vultor no permitida." }
    val rawQuery = path.substringAfter('?', "")
    // Splits on & and ; and decodes names, so "%65ndpoint=x" cannot override the endpoint.
    val params = rawQuery.split('&', ';')
    require(params.none {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8.name())
            .equals("endpoint", ignoreCase = true)
    }) { "Parámetro de ruta no permitido." }
    // For example, "trips.php?id=5" with "viajeros" gives
    // store/viajeros_api.php?endpoint=trips.php&id=5.
    return "https://fleet-portal.example/store/${module}_api.php?endpoint=" +
        URLEncoder.encode(endpoint, Charsets.UTF_8.name()) +
        if (rawQuery.isBlank()) "" else "&$rawQuery"
}
