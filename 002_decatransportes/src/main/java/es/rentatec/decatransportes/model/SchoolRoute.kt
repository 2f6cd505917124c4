/*
 * Wraps route JSON, reading fields on demand with defaults for missing keys.
 */
package es.rentatec.decatransportes.model

import org.json.JSONObject

data class SchoolRoute(val json: JSONObject) {
    val id: Long get() = json.optLong("id")
    val revision: String get() = json.optString("revision")
    val name: String get() = json.optString("name")
    /**
     * Missing means active.
     */
    val active: Boolean get() = json.optBoolean("active", true)
}
