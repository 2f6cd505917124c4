/*
 * Lists the open rejected drafts for one account, company and membership, using the rejected-draft
 * store.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.StandaloneRejectedDraft
import es.rentatec.decatransportes.util.StandaloneRejectedDraftStore

/**
 * listOpen returns pairs, and only the second element, the draft, is kept; map leaves their order
 * unchanged.
 */
internal fun loadOpenRejectedDrafts(
    rejectedStore: StandaloneRejectedDraftStore,
    accountId: Long,
    company: CompanyAccess,
): List<StandaloneRejectedDraft> =
    rejectedStore.listOpen(
        accountId,
        company.companyId,
        company.membershipId,
    ).map { it.second }
