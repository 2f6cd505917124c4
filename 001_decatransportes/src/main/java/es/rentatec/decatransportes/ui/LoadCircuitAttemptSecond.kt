package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.StandaloneCircuitAttempt
import es.rentatec.decatransportes.util.StandaloneCircuitJournal

/** Loads the journal attempt for one company and membership. */
suspend fun loadCircuitAttemptSecond(
    journal: StandaloneCircuitJournal,
    accountId: Long,
    company: CompanyAccess,
): StandaloneCircuitAttempt = journal.load(accountId, company.companyId, company.membershipId)
