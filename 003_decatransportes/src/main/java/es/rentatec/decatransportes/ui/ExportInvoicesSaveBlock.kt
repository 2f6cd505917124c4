/*
 * Exposes InvoiceRegisterExport.save for one company and one invoice list as a callable object.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoiceRegisterExport

internal class ExportInvoicesSaveBlock(
    private val company: CompanyAccess,
    private val selected: List<PassengerInvoice>
) {
    /**
     * The Boolean is save's own result, passed through unchanged.
     */
    suspend operator fun invoke(): Boolean = InvoiceRegisterExport.save(company, selected)
}
