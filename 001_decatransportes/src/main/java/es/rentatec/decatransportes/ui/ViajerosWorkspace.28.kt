package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.util.WorkspaceEntity
import es.rentatec.decatransportes.util.WorkspaceResult

// Opens a record picked from the workspace search once no other operation is running
// and the record is still among the loaded data.
fun openWorkspaceResult(result: WorkspaceResult) {
        if (marketplace.busy) {
            showMessage("Espera a que termine la operación de Compra/venta.")
            return
        }
        if (screen == "independent_quotes" && quoteBusy) {
            showMessage("Espera a que termine la operación del presupuesto.")
            return
        }
        if (
            screen == "independent_quotes" &&
            quoteHasUnsaved
        ) {
            // Retried once the user confirms leaving the unsaved quote.
            quoteExitAction = {
                quoteHasUnsaved = false
                openWorkspaceResult(result)
            }
            // Returning leaves the search open. The retry clears quoteHasUnsaved before calling
            // again, so it gets past this check instead of setting the exit action a second time.
            return
        }
        // If databaseReadyCompanyId differs from companyId, the lookups below would search records
        // loaded for a different company than the current one.
        if (busy || databaseReadyCompanyId != companyId) {
            showMessage("Espera a que termine la carga o la operación actual.")
            return
        }
        val stillExists = when (result.entity) {
            WorkspaceEntity.SERVICE -> opsData.services.any { it.id == result.id }
            WorkspaceEntity.CLIENT -> opsData.clients.any { it.id == result.id }
            WorkspaceEntity.VEHICLE -> opsData.vehicles.any { it.id == result.id }
            WorkspaceEntity.DOCUMENT -> documents.any { it.id == result.id }
            WorkspaceEntity.INVOICE -> invoices.any { it.id == result.id }
            WorkspaceEntity.INCIDENT -> opsData.incidents.any { it.id == result.id }
        }
        if (!stillExists) {
            showMessage("Este registro ya no está en los datos cargados. Actualiza la búsqueda.")
            return
        }
        selectWorkspace(result.entity.screen)
        when (result.entity) {
            // first throws if the id is missing, so these lookups rely on the stillExists check
            // above.
            WorkspaceEntity.SERVICE -> serviceSeed = opsData.services.first { it.id == result.id }
            WorkspaceEntity.CLIENT -> clientSeed = opsData.clients.first { it.id == result.id }
            WorkspaceEntity.VEHICLE -> vehicleSeed = opsData.vehicles.first { it.id == result.id }
            WorkspaceEntity.DOCUMENT -> focusedDocumentId = result.id
            WorkspaceEntity.INVOICE -> focusedInvoiceId = result.id
            WorkspaceEntity.INCIDENT -> incidentRetrySeed = opsData.incidents.first { it.id == result.id }
        }
        // Reached only after the record opened; every earlier return keeps the search open.
        searchOpen = false
    }
