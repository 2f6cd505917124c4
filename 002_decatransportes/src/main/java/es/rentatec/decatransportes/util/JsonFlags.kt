/*
 * Reads a lenient JSON flag: booleans, nonzero numbers, and trimmed "true" or "1" are true;
 * anything else is false.
 */
package es.rentatec.decatransportes.util

import org.json.JSONObject

internal fun JSONObject.transportBoolean(key: String): Boolean = when (val value = opt(key)) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value.trim().equals("true", ignoreCase = true) || value.trim() == "1"
    else -> false
}
