/*
 * Holds an invoice draft built from an accepted quote: customer details, service date, invoice
 * lines, and base, tax and total carried as strings, with defaults that fit a single service.
 */
package es.rentatec.decatransportes.api

import es.rentatec.decatransportes.model.InvoiceLine

/**
 * When omitted, tripGroupId is 0, linkedServiceIds holds only serviceId, and serviceFrom and
 * serviceTo both equal serviceDate.
 */
data class AcceptedQuoteInvoiceDraft(
    val quoteId: Long,
    val revision: Long,
    val serviceId: Long,
    val customerName: String,
    val customerTaxId: String,
    val customerEmail: String,
    val customerPhone: String,
    val serviceDate: String,
    val lines: List<InvoiceLine>,
    val base: String,
    val tax: String,
    val total: String,
    val tripGroupId: Long = 0L,
    val linkedServiceIds: List<Long> = listOf(serviceId),
    val serviceFrom: String = serviceDate,
    val serviceTo: String = serviceDate
)
