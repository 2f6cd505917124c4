/*
 * Runs the work in a coroutine on the workspace scope. The busy flag blocks re-entry until it
 * finishes. The quote identity captured at the start is checked again after each suspending step,
 * so results for a company or quote that has since changed are dropped. Only the file build runs
 * on the IO dispatcher; state is read and published on the launching context.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.util.CircuitRelayPlanning
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Prepares a work order for a recipient: it flushes pending data, resolves the circuit
// services and driver for that recipient, builds the delivery file and publishes the
// result, guarded by the active quote identity.
// Declarations used here are members of the surrounding workspace class.
internal fun ViajerosWorkspace.prepareWorkOrder(service: PassengerService, recipientId: Long? = null) {
    // Busy is set before the launch, so a second request is rejected right away rather than
    // queued.
    if (busy || databaseReadyCompanyId != companyId) {
        showMessage("Espera a que termine la carga o el guardado.")
        return
    }
    val identity = currentQuoteIdentity
    busy = true
    scope.launch {
        try {
            flushLatest(identity.first)
            // The flush suspends, so the active quote may have switched meanwhile.
            if (identity != currentQuoteIdentity) throw IllegalStateException("La empresa activa cambió.")
            val all = if (service.isCircuitStage()) {
                opsData.services
                    .filter { it.tripGroupId == service.tripGroupId && it.status != PassengerServiceStatus.CANCELLED }
                    .sortedWith(
                        compareBy<PassengerService> { it.serviceDate }
                            .thenBy { it.pickupTime }
                            .thenBy { it.id }
                    )
            } else {
                // A non-circuit service yields an empty list, so the empty-circuit check below
                // never fires for it.
                emptyList()
            }
            val effectiveRecipientId = recipientId ?: service.driverMembershipId
            // With recipientId null, every active stage is kept and the name is empty; with
            // recipientId 7, only stages whose driver ids include 7 remain.
            val circuit = if (recipientId == null || effectiveRecipientId <= 0L) {
                all
            } else {
                all.filter { effectiveRecipientId in CircuitRelayPlanning.driverIds(it) }
            }
            if (service.isCircuitStage() && circuit.isEmpty()) {
                throw IllegalStateException("Este conductor ya no tiene tramos asignados. Actualiza el circuito.")
            }
            val selectedRecipientName = if (recipientId == null || effectiveRecipientId <= 0L) {
                ""
            } else {
                // The drivers list is searched first; failing that, the first stage supplies the
                // primary or secondary driver name.
                drivers.firstOrNull { it.membershipId == effectiveRecipientId }?.driverName
                    ?: circuit.firstOrNull()?.let {
                        if (it.driverMembershipId == effectiveRecipientId) it.driverName else it.secondaryDriverName
                    }
                    .orEmpty()
            }
            val file = withContext(Dispatchers.IO) {
                prepareWorkOrderFile(
                    circuit, company, recipientId, effectiveRecipientId, selectedRecipientName, api, identity, service
                )
            }
            if (identity == currentQuoteIdentity) {
                workOrderCircuitServices = circuit
                workOrderRecipientId = effectiveRecipientId
                workOrderRecipientName = selectedRecipientName
                workOrderDelivery = (circuit.firstOrNull() ?: service) to file
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the generic handler below does not swallow it.
            throw error
        } catch (error: Exception) {
            if (identity == currentQuoteIdentity) showMessage(error.message ?: "No se pudo crear el parte de trabajo.", true)
        } finally {
            // Busy is left alone when the identity changed.
            if (identity == currentQuoteIdentity) busy = false
        }
    }
}
