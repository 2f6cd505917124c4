package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.StandaloneCircuitAttempt
import es.rentatec.decatransportes.util.StandaloneCircuitJournal

/**
 * Loads the journal attempt keyed by account, company id and membership id.
 */
suspend fun loadCircuitAttempt(
    journal: StandaloneCircuitJournal,
    accountId: Long,
    company: CompanyAccess
): StandaloneCircuitAttempt = journal.load(accountId, company.companyId, company.membershipId)
