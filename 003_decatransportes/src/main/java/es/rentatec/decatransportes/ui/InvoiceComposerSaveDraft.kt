/*
 * Stores an invoice draft JSON object through the given draft store, keyed by account ID and the
 * company's ID.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.InvoiceDraftStore

import org.json.JSONObject

internal fun saveInvoiceDraft(
    effectiveDraftStore: InvoiceDraftStore,
    accountId: Long,
    company: CompanyAccess,
    saved: JSONObject
) {
    effectiveDraftStore.save(
        accountId,
        company.companyId,
        saved
    )
}
