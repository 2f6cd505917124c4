/*
 * Fetches the saved standalone circuit attempt for one account and company membership by passing
 * their ids to the journal, and returns its nullable result unchanged.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.StandaloneCircuitAttempt
import es.rentatec.decatransportes.util.StandaloneCircuitJournal

internal suspend fun loadCircuitAttempt(
    journal: StandaloneCircuitJournal,
    accountId: Long,
    company: CompanyAccess,
): StandaloneCircuitAttempt? = journal.load(
    accountId,
    company.companyId,
    company.membershipId,
)
