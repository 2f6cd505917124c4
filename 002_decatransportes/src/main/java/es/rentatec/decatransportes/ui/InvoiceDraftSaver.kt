/*
 * Saves an invoice draft as JSON under the account and the company's id by passing both to the
 * draft store.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.InvoiceDraftStore
import org.json.JSONObject

internal suspend inline fun saveInvoiceDraft(draftStore: InvoiceDraftStore, accountId: Long, company: CompanyAccess, saved: JSONObject) =
    draftStore.save(accountId, company.companyId, saved)
