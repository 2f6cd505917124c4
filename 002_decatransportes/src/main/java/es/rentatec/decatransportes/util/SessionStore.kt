/*
 * Keeps per-module login tokens, the last used email and a desktop installation id in the
 * java.util.prefs user node named by FiscalTestRuntime.preferenceNode; a blank stored token reads
 * back as null.
 */
package es.rentatec.decatransportes.util

import java.util.UUID
import java.util.prefs.Preferences

object SessionStore {
    private val prefs = Preferences.userRoot().node(FiscalTestRuntime.preferenceNode)
    fun token(module: ProductModule): String? = prefs.get("token_${module.name}", null)?.takeIf { it.isNotBlank() }
    fun saveToken(module: ProductModule, token: String) = prefs.put("token_${module.name}", token)
    fun clearToken(module: ProductModule) = prefs.remove("token_${module.name}")
    fun email(): String = prefs.get("last_email", "")
    fun saveEmail(email: String) = prefs.put("last_email", email.trim())

    fun installationId(): String {
        val current = prefs.get("desktop_install_id", "").trim()
        // An id shorter than 12 characters after trimming is replaced by a new PBPC-prefixed
        // random UUID.
        if (current.length >= 12) return current
        val created = "PBPC-${UUID.randomUUID()}"
        prefs.put("desktop_install_id", created)
        return created
    }
}
