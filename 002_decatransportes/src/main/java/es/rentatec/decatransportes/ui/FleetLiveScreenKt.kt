/*
 * Builds the lazy list rows for the fleet screen: one card per passenger service, or a single
 * empty-state row, with the selected card also given the other services' positions.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.lazy.LazyListScope
import es.rentatec.decatransportes.model.PassengerService
import java.time.Instant

/** Fills the lazy list with the passenger services, or an empty-state item when there are none. */
private fun serviceListContent(
    services: List<PassengerService>,
    search: String,
    positions: List<ServicePosition>,
    selectedId: Long?,
    onSelect: (Long) -> Unit,
    now: Instant,
    onOpenService: (PassengerService) -> Unit,
    scope: LazyListScope,
) {
    // No else branch is needed, because with an empty list items(count = 0) below adds no rows.
    if (services.isEmpty()) {
        scope.item { ServiceListEmptyItem(search = search) }
    }
    // Keys are service ids, so ids must be unique within the list.
    scope.items(
        count = services.size,
        key = { index -> services[index].id },
    ) { index ->
        val service = services[index]
        val sinGps = serviceEstadoSinGps(service, positions, now)
        // Only the selected card gets the other services' positions; every other card gets an
        // empty list.
        val others = if (service.id == selectedId) {
            positions.filter { it.serviceId != service.id }
        } else {
            emptyList()
        }
        // Both selected and isSingleSelection receive the same comparison with selectedId.
        ServiceCard(
            service = service,
            selected = service.id == selectedId,
            isSingleSelection = selectedId == service.id,
            stale = sinGps == SinGpsEstado.STALE,
            onSelect = { onSelect(service.id) },
            onOpenDetail = { onOpenService(service) },
            otherRouteTrails = others,
        )
    }
}
