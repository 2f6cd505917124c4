/*
 * Pairs a pending invoice request with a flag marking uncertainty.
 */
package es.rentatec.decatransportes.util

import es.rentatec.decatransportes.api.InvoicePendingRequest

data class InvoiceJournalEntry(val request: InvoicePendingRequest, val uncertain: Boolean)
