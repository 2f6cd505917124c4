/*
 * Checks a chosen logo file, maps its extension to a MIME type and uploads its bytes.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import java.io.File
import org.json.JSONObject

suspend fun saveServiceBrandingLogo(
    selected: File,
    api: DecaApiClient,
    token: String,
    companyId: Long,
): JSONObject {
    // Only regular files from 1 byte to 8 MiB (8 × 1024 × 1024 = 8,388,608) pass, so empty files
    // fail too.
    require(selected.isFile && selected.length() in 1..8_388_608) { "El logo debe ocupar como máximo 8 MiB." }
    val mime = when (selected.extension.lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> error("Selecciona una imagen PNG, JPG o WebP.")
    }
    return api.saveServiceBranding(token, companyId, selected.readBytes(), mime)
}
