package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.StandaloneRejectedDraft
import es.rentatec.decatransportes.util.StandaloneRejectedDraftStore

/** Returns the open rejected drafts, without their locations. */
suspend fun loadOpenRejectedDrafts(
    rejectedStore: StandaloneRejectedDraftStore,
    accountId: Long,
    company: CompanyAccess,
): List<StandaloneRejectedDraft> =
    rejectedStore.listOpen(accountId, company.companyId, company.membershipId).map { it.second }
