/*
 * Produces a quote PDF for a company. Test mode skips the logo request and writes under
 * build/presupuesto-prueba; otherwise output goes to the user's Downloads folder.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.IndependentQuotePdf
import java.io.File
import org.json.JSONObject

internal fun createQuotePdf(
    testMode: Boolean,
    api: DecaApiClient,
    token: String,
    company: CompanyAccess,
    q: JSONObject
): File {
    // Test mode makes no API call and passes a null logo.
    val logo = if (testMode) null else api.companyDocumentLogo(token, company.companyId)
    val folder = if (testMode) {
        File("build/presupuesto-prueba")
    } else {
        File(System.getProperty("user.home"), "Downloads")
    }
    return IndependentQuotePdf.create(
        q,
        company.legalName,
        company.taxId,
        logo,
        folder
    )
}
