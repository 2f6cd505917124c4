/*
 * Wraps archive.unsigned as a suspend function with a CoroutineScope receiver so it fits where a
 * block like withContext's is expected; the scope argument is ignored.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerInvoice
import es.rentatec.decatransportes.util.InvoiceElectronicArchive

import java.io.File

import kotlinx.coroutines.CoroutineScope

private class UnsignedInvoiceCall(
    private val archive: InvoiceElectronicArchive,
    private val companyId: Long,
    private val invoice: PassengerInvoice
) : suspend CoroutineScope.() -> File {
    override suspend operator fun invoke(p1: CoroutineScope): File =
        archive.unsigned(companyId, invoice)
}
