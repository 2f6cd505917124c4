/*
 * Returns the accepted store's listUnseen result for one account, company and membership: receipts
 * paired with paths.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CompanyAccess
import es.rentatec.decatransportes.util.AcceptedCircuitReceipt
import es.rentatec.decatransportes.util.StandaloneCircuitAcceptedStore
import java.nio.file.Path

/**
 * Unlike loadOpenRejectedDrafts, this keeps the whole pairs, so callers get each Path with its
 * receipt.
 */
internal fun loadUnseenAccepted(
    acceptedStore: StandaloneCircuitAcceptedStore,
    accountId: Long,
    company: CompanyAccess,
): List<Pair<Path, AcceptedCircuitReceipt>> =
    acceptedStore.listUnseen(
        accountId,
        company.companyId,
        company.membershipId,
    )
