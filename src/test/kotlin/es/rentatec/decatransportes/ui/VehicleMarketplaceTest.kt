/*
 * Drives the vehicle marketplace through VehicleMarketplaceState and VehicleMarketplaceClient
 * against the server StubServer starts. A newly registered company signs in, publishes a listing
 * with a photo, edits its price and deletes it. Each step is checked through the state's notice
 * and listings and through a fresh query to the gateway. A second test checks that a refused
 * sign-in and a photo address on another host both raise MarketplaceException.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.MarketplaceException
import es.rentatec.decatransportes.api.VehicleMarketplaceClient
import es.rentatec.decatransportes.model.MarketplaceFilters
import es.rentatec.decatransportes.model.prepareMarketplacePhoto
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class VehicleMarketplaceTest {
    // A company signs in, publishes a coach with a photo, edits it and withdraws it.
    @Test
    fun companyPublishesEditsAndWithdrawsAListing() = runBlocking {
        StubServer.start()
        // The random email and tax id make each run register a new company rather than reuse an
        // earlier one.
        val email = "seller${Random.nextInt(1, Int.MAX_VALUE)}@example.com"
        DecaApiClient().registerCompany("Ana Pérez", "Autocares Ana", "b" + Random.nextInt(10_000_000, 99_999_999), email, "clave-segura")
        val state = VehicleMarketplaceState("test", VehicleMarketplaceClient())
        // LoginAndContinue is built and then invoked as a function. Afterwards the session is a
        // company session, and the draft's seller name is filled from it.
        LoginAndContinue(state, "Autocares Ana", email, "clave-segura", mutableStateOf(true), mutableStateOf("publish"))()
        assertTrue(state.session!!.isCompany)
        assertEquals("Autocares Ana", state.draft.sellerName)

        val picture = File.createTempFile("coach", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture)
        state.draft = state.draft.copy(type = "bus", title = "Autocar Irizar 55 plazas", price = "85.000,00", brand = "Irizar",
            model = "i6", fuel = "Diésel", province = "Madrid", town = "Getafe", phone = "+34 600 000 000")
        state.photos = listOf(prepareMarketplacePhoto(picture))
        MarketplaceSaveAction(state, "save").run()
        assertEquals("Vehículo publicado con sus fotografías. Ya está disponible en MercaRuta.", state.notice)
        val listing = state.listings.single()
        assertEquals("85000.00", listing.price)
        // The listing's photo reference can be fetched back through the gateway, and its first
        // byte is checked.
        assertEquals(0xFF.toByte(), state.gateway.photo(listing.photos.single())[0])
        // Filtering the search result down to this listing's id keeps the check independent of
        // listings the server holds from other runs.
        assertEquals(listOf(listing.id), state.gateway.list(MarketplaceFilters(query = "irizar", province = "Madrid")).items.map { it.id }
            .filter { it == listing.id })

        // edit loads the listing into the draft. The plain "80000" below is stored as "80000.00".
        state.edit(listing)
        state.draft = state.draft.copy(price = "80000")
        MarketplaceSaveAction(state, "save").run()
        assertEquals("Cambios guardados." to "80000.00", state.notice to state.listings.single().price)

        state.selected = state.listings.single()
        // delete acts on state.selected, which is why the listing is selected first.
        MarketplaceSaveAction(state, "delete").run()
        assertTrue(state.listings.isEmpty())
        assertFalse(state.hasUnsaved)
    }

    @Test
    fun refusedSignInAndForeignPhotoAddressesFail() {
        StubServer.start()
        val client = VehicleMarketplaceClient()
        // The server's refusal text becomes the exception message unchanged.
        assertEquals("Correo o contraseña incorrectos.", assertFailsWith<MarketplaceException> { client.login("nadie@example.com", "x") }.message)
        // Only the host differs from a marketplace upload path, and the client refuses it.
        assertFailsWith<MarketplaceException> { client.photo("https://elsewhere.example/api/ventas/uploads/a.jpg") }
    }
}
