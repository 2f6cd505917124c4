/*
 * Checks that serviceFormMatchesRequest matches a planned service with a sheet request whether the
 * stops come bare or labelled, and breaks the match on a different plate or on team driving.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.CreateDocumentRequest
import es.rentatec.decatransportes.model.PassengerService
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ServiceFormMatchTest {
    /**
     * The service's stop «Aranjuez» appears in each request's detail after a line break.
     */
    private val service = PassengerService(
        id = 7, date = "2026-12-16", clientName = "Colegio Sol", clientTaxId = "B12345678", origin = "Madrid",
        destination = "Toledo", serviceType = "discrecional", details = "Excursión", intermediateStops = "Aranjuez",
        vehiclePlate = "1234ABC", driverMembershipId = 3,
    )
    /**
     * The plate and tax id differ from the service only in case and a trailing space. The true
     * cases therefore require the comparison to ignore those differences.
     */
    private fun request(detail: String, plate: String = "1234abc ") = CreateDocumentRequest(
        companyId = 1, driverMembershipId = 3, matricula = plate, fechaServicio = "2026-12-16", empresaContratante = "Colegio Sol",
        cifContratante = "b12345678", origen = "Madrid", destino = "Toledo", tipoServicio = "discrecional", detalleServicio = detail,
    )

    @Test
    fun theSheetMatchesItsServiceWithOrWithoutTheStopsLabel() {
        assertTrue(serviceFormMatchesRequest(service, request("Excursión\nAranjuez"), null))
        assertTrue(serviceFormMatchesRequest(service, request("Excursión\nParadas intermedias: Aranjuez"), null))
        // A different plate breaks the match even when the detail is the same.
        assertFalse(serviceFormMatchesRequest(service, request("Excursión\nAranjuez", plate = "9999ZZZ"), null))
        assertFalse(serviceFormMatchesRequest(service, request("Excursión\nAranjuez").copy(teamDriving = true), null))
    }
}
