/*
 * Wraps a raw JSON object and reads each field on every access; absent keys give 0 or an empty
 * string instead of failing.
 */
package es.rentatec.decatransportes.model

import org.json.JSONObject

data class SchoolOccurrence(val json: JSONObject) {
    val id: Long get() = json.optLong("id")
    val revision: String get() = json.optString("revision")
    val date: String get() = json.optString("date")
    val leg: String get() = json.optString("leg")
    val issue: String get() = json.optString("issue")
}
