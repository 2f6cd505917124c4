/*
 * Submits one pending operation through the journal for an account, with the caller supplying the
 * send function, and returns the journal's acknowledgement.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.api.PendingVerifactuOperation
import es.rentatec.decatransportes.api.VerifactuAcknowledgement
import es.rentatec.decatransportes.util.VerifactuOperationJournal

internal suspend fun submitVerifactuOperation(
    journal: VerifactuOperationJournal,
    accountId: Long,
    operation: PendingVerifactuOperation,
    sendOperation: (PendingVerifactuOperation) -> VerifactuAcknowledgement,
): VerifactuAcknowledgement = journal.submit(accountId, operation, sendOperation)
