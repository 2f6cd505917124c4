package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.InvoicePaymentsData
import es.rentatec.decatransportes.model.InvoiceSeries
import es.rentatec.decatransportes.model.PassengerBillingData
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.VerifactuRelease
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every call carries the caller's token, and each company-scoped call also sends companyId, which
 * is passed on when parsing the response.
 */
class DecaApiClient {
    fun saveInvoiceProfile(token: String, companyId: Long, profile: PassengerBillingProfile): PassengerBillingData {
        val body = JSONObject()
            .put("action", "save_profile")
            .put("company_id", companyId)
            .put("profile", JSONObject()
                .put("address", profile.address)
                .put("city", profile.city)
                .put("postal_code", profile.postalCode)
                .put("province", profile.province)
                .put("country", profile.country)
                .put("email", profile.email)
                .put("phone", profile.phone)
                .put("iban", profile.iban)

                .put("invoice_series", profile.invoiceSeries)
                .put("next_number", profile.nextInvoiceNumber)
                .put("default_tax_rate", profile.defaultTaxRate)
                .put("default_payment_terms", profile.defaultPaymentTerms)
                .put("numbering_reason", profile.numberingReason))
        // Saving returns the full billing data, so the caller gets the stored profile and invoices
        // back without a second request.
        return parseBillingData(request("billing_company.php", "POST", token, body), companyId)
    }

    fun createCustomerInvoice(
        token: String,
        companyId: Long,
        pending: InvoicePendingRequest
    ): PassengerInvoice = parseInvoice(
        createExclusiveInvoiceResponse(companyId, pending) { path, method, body ->
            request(path, method, token, body)
        }
    )

    fun setInvoicePaid(token: String, companyId: Long, invoiceId: Long, paid: Boolean): PassengerBillingData =
        parseBillingData(
            request(
                "billing_company.php",
                "POST",
                token,
                JSONObject()
                    .put("action", if (paid) "mark_paid" else "mark_unpaid")
                    .put("company_id", companyId)
                    .put("invoice_id", invoiceId)
            ),
            companyId
        )

    fun invoicePayments(token: String, companyId: Long, invoiceId: Long): InvoicePaymentsData {
        // Zero or negative ids are rejected before any request is sent.
        require(companyId > 0L && invoiceId > 0L) { "Selecciona la empresa y la factura." }
        return parseInvoicePayments(
            request(
                "invoice_payments.php?company_id=$companyId&invoice_id=$invoiceId",
                "GET",
                token,
                null
            ),
            companyId,
            invoiceId
        )
    }

    fun submitInvoicePayment(
        token: String,
        companyId: Long,
        pending: InvoicePaymentRequest
    ): InvoicePaymentsData {
        // A payment built for another company is refused before the capability check or the POST
        // runs.
        require(companyId > 0L && pending.companyId == companyId) { "El cobro pertenece a otra empresa." }
        // Inside this preflight, only a server reporting billing_workspace_api_version exactly 1
        // passes; a missing key reads as 0 and fails with the update message.
        invoicePreflight {
            val capabilities = request("billing_company.php?company_id=$companyId", "GET", token, null)
            require(capabilities.optInt("billing_workspace_api_version") == 1) {
                "Actualiza el módulo de cobros del servidor antes de registrar movimientos."
            }
        }
        return validateInvoicePaymentAcknowledgement(
            request("invoice_payments.php", "POST", token, pending.body()),
            pending
        )
    }

    internal fun verifactuStatus(
        token: String,
        companyId: Long,
        invoice: PassengerInvoice,
        capability: VerifactuCapability? = null
    ): VerifactuInvoiceStatus {
        // The release gate runs before the id checks, so a disabled release fails first even for
        // invalid ids.
        VerifactuRelease.requireEnabled(capability, companyId, invoice.issuerTaxId)
        require(companyId > 0L && invoice.id > 0L) { "Selecciona la empresa y la factura." }
        // The fifth argument here is 2 * 1_048_576 = 2,097,152, against 256 * 1024 = 262,144 for
        // operations.
        return parseVerifactuStatus(
            request(
                "billing_company.php",
                "POST",
                token,
                JSONObject().put("action", "vf_status").put("company_id", companyId)
                    .put("invoice_id", invoice.id),
                2 * 1_048_576
            ),
            companyId,
            invoice
        )
    }

    internal fun verifactuOperation(
        token: String,
        companyId: Long,
        pending: PendingVerifactuOperation,
        capability: VerifactuCapability? = null
    ): VerifactuAcknowledgement {
        VerifactuRelease.requireEnabled(capability, companyId)
        require(companyId > 0L && pending.companyId == companyId) {
            "La operación fiscal pertenece a otra empresa."
        }
        return parseVerifactuAcknowledgement(
            request("billing_company.php", "POST", token, pending.body(), 256 * 1024),
            pending
        )
    }

    private fun parseBillingData(json: JSONObject, companyId: Long): PassengerBillingData {
        // A missing profile yields defaults: country "España", series "F" plus the current year,
        // tax rate 10.0.
        val p = json.optJSONObject("profile") ?: JSONObject()
        val profile = PassengerBillingProfile(
            p.optString("address"),
            p.optString("city"),
            p.optString("postal_code"),
            p.optString("province"),
            p.optString("country", "España"),
            p.optString("email"),
            p.optString("phone"),
            p.optString("iban"),
            p.optString("invoice_series", "F${LocalDate.now().year}"),
            p.optLong("next_number", 1L).coerceAtLeast(1L),
            p.optDouble("default_tax_rate", 10.0),
            p.optString("default_payment_terms")
        )
        val arr = json.optJSONArray("invoices") ?: JSONArray()
        val invoices = mutableListOf<PassengerInvoice>()
        for (i in 0 until arr.length()) {
            // Non-object entries in invoices are skipped silently.
            arr.optJSONObject(i)?.let { invoices.add(parseInvoice(it)) }
        }
        // verifactuEnabled is set only for a JSON boolean true; a string "true" or the number 1
        // gives false.
        return PassengerBillingData(
            profile,
            invoices,
            mobileInvoiceApiVersion = json.optInt("mobile_invoice_api_version") == 1,
            electronicInvoiceApiVersion = json.optInt("electronic_invoice_api_version", 0),
            verifactuApiVersion = json.optInt("verifactu_api_version", 0),
            verifactuEnabled = json.opt("verifactu_enabled") == true,
            verifactuEnvironment = json.optString("verifactu_environment", "disabled"),
            verifactuCapability = VerifactuCapability.parse(json, companyId),
            billingWorkspaceApiVersion = json.optInt("billing_workspace_api_version", 0),
            invoiceSeries = (json.optJSONArray("invoice_series") ?: JSONArray()).let { rows ->
                (0 until rows.length()).map { index ->
                    val item = rows.getJSONObject(index)
                    // Unlike invoices, a malformed series row throws, and its next_number is not
                    // raised to 1.
                    InvoiceSeries(
                        series = item.getString("series"),
                        seriesKind = item.optString("series_kind", "ordinary"),
                        nextNumber = item.getLong("next_number")
                    )
                }
            },
            billingEdition = BillingEdition.parse(json, companyId)
        )
    }
}
