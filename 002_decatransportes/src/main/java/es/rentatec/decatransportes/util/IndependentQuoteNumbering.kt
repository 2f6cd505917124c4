package es.rentatec.decatransportes.util

import org.json.JSONObject

/** The company's quote numbering as the server reports it beside a saved quote. */
data class IndependentQuoteNumbering(val active: Boolean, val nextNumber: Long)

private fun quoteNumberValue(value: Any?): Long? = when (value) {
    is Int -> value.toLong()
    is Long -> value
    else -> null
}

/**
 * The quote's number. A quote saved before numbering existed has none and gives 0; a number that
 * is present must be a positive JSON integer, otherwise the quote is refused.
 */
fun independentQuoteNumber(quote: JSONObject): Long {
    if (!quote.has("quote_number") || quote.isNull("quote_number")) return 0L
    val number = quoteNumberValue(quote.opt("quote_number"))
    require(number != null && number > 0L) { "El número del presupuesto no es válido." }
    return number
}

@JvmName("independentQuoteNumberOf")
fun JSONObject.independentQuoteNumber(): Long = independentQuoteNumber(this)

/** The "quote_numbering" object of a reply, or null when the server sends none. */
fun independentQuoteNumbering(response: JSONObject): IndependentQuoteNumbering? {
    val numbering = response.optJSONObject("quote_numbering") ?: return null
    val next = quoteNumberValue(numbering.opt("next_number"))
    require(numbering.opt("active") is Boolean && next != null && next > 0L) {
        "La numeración de presupuestos recibida no es válida."
    }
    return IndependentQuoteNumbering(numbering.getBoolean("active"), next)
}

/**
 * The number a save asks for: null lets the server assign the next one. Only a new quote may ask
 * for a given number, and it must be a positive integer.
 */
fun checkedQuoteNumberIntent(intent: JSONObject, newQuote: Boolean): Long? {
    if (!intent.has("quote_number") || intent.isNull("quote_number")) return null
    val number = quoteNumberValue(intent.opt("quote_number"))
    require(newQuote && number != null && number > 0L) { "La solicitud de numeración del presupuesto no es válida." }
    return number
}
