package es.rentatec.decatransportes.api

import org.json.JSONObject

/**
 * creditPurchaseConflictsWithPending reads status, structuredRejection and code. permanent marks
 * a refusal that retrying the same request cannot clear.
 */
class DecaApiException(
    val code: String,
    override val message: String,
    val status: Int,
    val webUrl: String? = null,
    val structuredRejection: Boolean = false,
    val responseData: JSONObject? = null,
    val permanent: Boolean = false,
) : Exception(message)
