/*
 * Saves the selected invoices of a company through InvoiceRegisterExport and hands its Boolean
 * result straight back to the caller.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoiceRegisterExport

internal suspend fun exportInvoices(
    company: CompanyAccess,
    selected: List<PassengerInvoice>,
): Boolean = InvoiceRegisterExport.save(company, selected)
