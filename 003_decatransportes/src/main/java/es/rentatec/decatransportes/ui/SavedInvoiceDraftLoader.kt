/*
 * Fetches the saved invoice draft as JSON from the given draft store, keyed by account id and the
 * company's id.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.InvoiceDraftStore
import org.json.JSONObject

/**
 * Suspends for the store's load and returns its nullable result unchanged.
 */
private suspend fun loadSavedInvoiceDraft(
    effectiveDraftStore: InvoiceDraftStore,
    accountId: Long,
    company: CompanyAccess,
): JSONObject? = effectiveDraftStore.load(accountId, company.companyId)
