/*
 * Bundles a StandaloneCircuitAttempt with a JSON response object as one value.
 */
package es.rentatec.decatransportes.util

import org.json.JSONObject

data class AcceptedCircuitReceipt(
    val attempt: StandaloneCircuitAttempt,
    val response: JSONObject
)
