package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import java.io.File
import java.math.BigDecimal
import org.json.JSONObject

/**
 * The PDF of an independent quote, drawn by the service quote's writer: the quote's trip as one
 * leg, its customer, and its amounts with the VAT rate when every line has the same one.
 */
object IndependentQuotePdf {
    fun create(quote: JSONObject, companyName: String, companyTaxId: String, logo: ByteArray?, folder: File): File {
        val data = quote.getJSONObject("data")
        val totals = quote.getJSONObject("totals")
        val items = data.getJSONArray("items")
        val rates = (0 until items.length()).map { items.getJSONObject(it).getLong("vat_basis_points") }.distinct()
        val oneRate = rates.singleOrNull()
        val amountCents = if (oneRate != null) totals.getLong("subtotal_cents") else totals.getLong("total_cents")
        val number = independentQuoteNumber(quote)
        val service = PassengerService(
            id = quote.getLong("id"),
            reference = if (number > 0L) "P$number" else "P${quote.getLong("id")}",
            status = PassengerServiceStatus.QUOTE,
            date = data.optString("departure_date").ifBlank { java.time.LocalDate.now().toString() },
            clientName = data.optString("customer_name"),
            clientTaxId = data.optString("customer_tax_id"),
            origin = data.optString("origin"),
            destination = data.optString("destination"),
            salePrice = BigDecimal.valueOf(amountCents, 2).toDouble(),
            tripName = data.optString("title"),
        )
        val customer = PassengerClient(
            id = 0L,
            name = data.optString("customer_name"),
            taxId = data.optString("customer_tax_id"),
            contactName = data.optString("customer_contact_name"),
            phone = data.optString("customer_phone"),
            email = data.optString("customer_email"),
            address = data.optString("customer_address"),
        )
        val options = PassengerQuoteOptions(
            validUntil = data.optString("validity_date"),
            taxRate = oneRate?.let { BigDecimal.valueOf(it, 2).toDouble() },
            includedServices = data.optString("itinerary"),
            conditions = data.optString("conditions"),
        )
        return PassengerPdfDocuments.createQuote(service, emptyList(), companyName, companyTaxId, logo, customer, null, options, false, folder)
    }
}
