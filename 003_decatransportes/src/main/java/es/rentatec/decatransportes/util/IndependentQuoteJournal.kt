/*
 * Decides whether a failed independent quote request was definitively rejected. That holds only
 * when the failure is a DecaApiException flagged as a structured rejection, with a 4xx status and
 * a code from a fixed list. Any other Throwable type yields false.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.DecaApiException

/**
 * Solo un rechazo tipificado del servidor, con estado 4xx y un código conocido, cuenta como rechazo definitivo
 * del presupuesto.
 */
fun isDefiniteIndependentQuoteRejection(failure: Throwable): Boolean =
    (failure as? DecaApiException)?.let {
        // All three conditions must hold: status 409 with "quote_conflict" counts, but the same
        // code with status 500 does not. A non-API failure makes let return null, which "== true"
        // turns into false.
        it.structuredRejection &&
            it.status in 400..499 &&
            it.code in setOf(
                "invalid_data",
                "invalid_action",
                "invalid_revision",
                "invalid_request_id",
                "invalid_company",
                "invalid_json",
                "json_required",
                "request_too_large",
                "unauthorized",
                "invalid_token",
                "owner_required",
                "company_access_denied",
                "subscription_required",
                "legal_acceptance_required",
                "quote_conflict",
                "invalid_quote_number",
                "quote_number_conflict",
                "quote_number_exhausted",
                "quote_numbering_update_required",
                "quote_conversion_unavailable",
                "quote_not_accepted",
                "quote_circuit_client_required",
            )
    } == true
