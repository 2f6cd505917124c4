/*
 * Builds a quote PDF for one service and tries to include the target company's document logo. If
 * the logo fetch fails, the quote is still generated without it, and a user-facing warning is
 * returned alongside the file. The warning is null when the logo loaded.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.model.PassengerBillingProfile
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.util.PassengerPdfDocuments
import es.rentatec.decatransportes.util.PassengerQuoteOptions
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.quoteExportWithLogo(
    serviceSnapshot: PassengerService,
    servicesSnapshot: List<PassengerService>,
    targetCompany: CompanyAccess,
    customerSnapshot: PassengerClient?,
    profileSnapshot: PassengerBillingProfile?,
    options: PassengerQuoteOptions,
    api: DecaApiClient,
    exportToken: String
): Pair<File, String?> {
    // Stops before the network call if the export was already cancelled.
    coroutineContext.ensureActive()
    // A failed logo download is not fatal: the quote is generated without it.
    val logoResult = runCatching {
        api.companyDocumentLogo(exportToken, targetCompany.companyId)
    }
    // runCatching also catches CancellationException, so cancellation is re-checked here before
    // any failure is turned into a missing-logo warning.
    coroutineContext.ensureActive()
    val logo = logoResult.getOrNull()
    val warning = logoResult.exceptionOrNull()?.let {
        "El PDF se ha generado sin logotipo porque no se pudo cargar el de esta empresa. Puedes reintentarlo desde Presupuesto PDF."
    }
    // The logo is null here when the fetch failed.
    val file = PassengerPdfDocuments.createQuote(
        serviceSnapshot,
        servicesSnapshot,
        targetCompany.legalName,
        targetCompany.taxId,
        logo,
        customerSnapshot,
        profileSnapshot,
        options,
        false
    )
    return file to warning
}
