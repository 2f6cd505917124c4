package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.AcceptedCircuitReceipt
import es.rentatec.decatransportes.util.StandaloneCircuitAcceptedStore
import java.nio.file.Path

/** Returns unseen accepted circuits for a company. */
suspend fun loadUnseenAcceptedSecond(
    acceptedStore: StandaloneCircuitAcceptedStore,
    accountId: Long,
    company: CompanyAccess,
): List<Pair<Path, AcceptedCircuitReceipt>> =
    acceptedStore.listUnseen(accountId, company.companyId, company.membershipId)
