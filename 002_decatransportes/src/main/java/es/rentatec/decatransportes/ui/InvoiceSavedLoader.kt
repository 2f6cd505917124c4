/*
 * Reads back the invoice draft JSON kept under an account and the company's id, passing on the
 * store's nullable result.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.InvoiceDraftStore
import org.json.JSONObject

internal suspend inline fun loadInvoiceDraft(draftStore: InvoiceDraftStore, accountId: Long, company: CompanyAccess): JSONObject? =
    draftStore.load(accountId, company.companyId)
