/*
 * Covers the fleet map in four parts. A fix posted as JSON under the session token is fetched,
 * turned into positions and matched to a service. The projection helpers in FleetMapProjection are
 * checked for round trips and wrapping. Nearby markers are checked for clustering, and failures
 * for whether they pause location polling.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.PassengerService
import es.rentatec.decatransportes.model.PassengerServiceStatus
import es.rentatec.decatransportes.util.FleetMapProjection
import es.rentatec.decatransportes.util.OsmTileStore
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class FleetMapTest {
    // A driver's fix reaches the map through fleet_locations.php, with its street and tiles.
    @Test
    fun driverFixReachesTheMapWithStreetAndTiles() = runBlocking {
        StubServer.start()
        val api = DecaApiClient()
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", "b" + Random.nextInt(10_000_000, 99_999_999),
            "fleet${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        val companyId = session.companies.single().companyId
        val phone = URL("https://fleet-portal.example/deca/api/fleet_locations.php").openConnection() as HttpURLConnection
        phone.requestMethod = "POST"
        phone.doOutput = true
        phone.setRequestProperty("X-DeCA-Token", session.token!!)
        phone.outputStream.use {
            // Posts one fix for service source 41 with a plate, coordinates and heading 90.
            it.write("""{"company_id":$companyId,"source_id":41,"vehicle_plate":"1234 ABC","latitude":40.4168,"longitude":-3.7038,"heading":90}""".toByteArray())
        }
        // The stub server must accept the fix before the snapshot below can contain it.
        assertEquals(200, phone.responseCode)

        val positions = fleetMapPositions(fetchFleetLocationSnapshot(api, session.token, companyId))
        val fix = positions.single()
        // This plate differs from the posted one only in letter case, and resolveFleetPositions
        // still returns the fix for this service.
        val service = PassengerService(id = 41, status = PassengerServiceStatus.IN_PROGRESS, vehiclePlate = "1234 abc",
            driverMembershipId = fix.driverMembershipId)
        assertEquals(listOf(fix), resolveFleetPositions(listOf(service), positions, Instant.now()))
        // A heading of 90 is labelled «este».
        assertEquals("este", fleetHeadingLabel(fix.heading))
        // The reverse lookup of the fix's coordinates must give an address starting with "Calle ".
        assertTrue(FleetStreetLookup.address(fix.latitude, fix.longitude)!!.startsWith("Calle "))
        val tile = OsmTileStore.tile(5, 15, 12)!!
        assertEquals(0x89.toByte(), tile[0])
    }

    @Test
    fun projectionRoundTripsAndWrapsAcrossTheAntimeridian() {
        // 8192 is 256 × 2⁵: the world is 256 units wide at zoom 0 and doubles with each level.
        assertEquals(8192.0, FleetMapProjection.worldSize(5))
        val x = FleetMapProjection.worldX(-3.7038, 12)
        val y = FleetMapProjection.worldY(40.4168, 12)
        // Converting to world coordinates at zoom 12 and back returns the inputs within 1e-9.
        assertEquals(-3.7038, FleetMapProjection.longitude(x, 12), 1e-9)
        assertEquals(40.4168, FleetMapProjection.latitude(y, 12), 1e-9)
        // One pixel west of longitude −180 is the east edge of the world.
        assertEquals(179.0, FleetMapProjection.longitude(-256.0 / 360.0, 0), 1e-9)
        // The point 0,0 is rejected, and so is latitude 91, which is past 90°.
        assertFalse(FleetMapProjection.validFix(0.0, 0.0))
        assertFalse(FleetMapProjection.validFix(91.0, 3.0))
    }

    @Test
    fun nearbyPinsClusterAroundTheSelectedOne() {
        fun fix(id: Long) = FleetMapPosition(id, 1, "Conductor $id", "P$id", 40.0, -3.0, Instant.now())
        // Pins 1 and 2 are 36 units apart (√(30² + 20²)), while pin 3 is 170 units from pin 2.
        val markers = fleetClusterMarkers(
            listOf(FleetMarkerPlacement(fix(1), 100, 100), FleetMarkerPlacement(fix(2), 130, 120), FleetMarkerPlacement(fix(3), 300, 100)),
            selectedServiceId = 2,
        )
        // The close pair becomes one marker placed at the selected service 2, and pin 3 stays on
        // its own.
        assertEquals(listOf(2L, 3L), markers.map { it.point.serviceSourceId })
        // The merged marker lists both members in id order.
        assertEquals(listOf(1L, 2L), markers.first().members.map { it.serviceSourceId })
    }

    @Test
    fun onlyARefusedSessionPausesThePolling() {
        // Only 401 and 403 pause polling, while a 503 or an I/O failure leaves it running.
        assertTrue(pauseFleetPolling(DecaApiException("unauthorized", "", 401)))
        assertTrue(pauseFleetPolling(DecaApiException("forbidden", "", 403)))
        assertFalse(pauseFleetPolling(DecaApiException("server_error", "", 503)))
        assertFalse(pauseFleetPolling(java.io.IOException("timeout")))
        // A 404 gets the message that GPS is not yet published on the server.
        assertEquals("El GPS todavía no está publicado en el servidor.", fleetLocationFailureMessage(DecaApiException("x", "", 404)))
    }
}
