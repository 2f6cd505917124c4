/*
 * Covers people and fleet rules. Only the first test uses the server: it runs the driver lifecycle
 * through DecaApiClient against StubServer. The other tests work in memory on the client rollback
 * helper, the vehicle form validator, FavoritesStore and DriverAvailability. The favourites test
 * keys FavoritesStore by a random company id, so entries stored under other ids do not mix in.
 */
package es.rentatec.decatransportes.people

import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.DecaApiException
import es.rentatec.decatransportes.model.PassengerClient
import es.rentatec.decatransportes.model.PassengerDriverProfile
import es.rentatec.decatransportes.model.PassengerOpsData
import es.rentatec.decatransportes.model.PassengerVehicle
import es.rentatec.decatransportes.ui.rollbackUnconfirmedClient
import es.rentatec.decatransportes.ui.vehicleFormError
import es.rentatec.decatransportes.util.DriverAbsenceReason
import es.rentatec.decatransportes.util.DriverAvailability
import es.rentatec.decatransportes.util.FavoritesStore
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SavedVehicle
import java.time.LocalDate
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

// Drivers through the program's API client against the stand-in drivers.php; client and vehicle rules.
class PeopleTest {
    // Add, edit with a new e-mail (pending, new link), block, regenerate refused while blocked, unblock.
    @Test
    fun driversAddEditBlockAndInvite() {
        StubServer.start()
        val api = DecaApiClient()
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", "B" + Random.nextInt(10_000_000, 99_999_999),
            "owner${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        val token = session.token!!
        val companyId = session.companies.single().companyId
        // The gate stays: an unpaid company can't manage drivers.
        assertEquals(403, assertFailsWith<DecaApiException> { api.addDriver(token, companyId, "Luis", "1X", "l@example.com") }.status)
        StubServer.markPaid("deca", companyId)
        val added = api.addDriver(token, companyId, "Luis Gil", "12345678z", "luis@example.com")
        assertNotNull(added.inviteUrl)
        api.addDriver(token, companyId, "Eva Ruiz", "87654321X", "eva@example.com")
        val luis = api.drivers(token, companyId).first { it.driverName == "Luis Gil" }
        // The lower-case DNI letter is stored upper-cased, and a newly added driver's access is
        // not ready yet.
        assertEquals("12345678Z" to false, luis.dni to luis.accessReady)
        val edited = api.updateDriver(token, companyId, luis.membershipId, "Luis Gil Sanz", luis.dni, "luis.gil@example.com", true)
        // A changed e-mail is kept as pending rather than replacing the current one, and a new
        // invite link comes with the edit.
        assertEquals("luis.gil@example.com", edited.driver!!.pendingEmail)
        assertNotNull(edited.inviteUrl)
        assertFalse(api.setDriverActive(token, companyId, luis.membershipId, false).driver!!.active)
        // An inactive driver cannot get a new invite (409). Once the driver is reactivated, the
        // same call returns a link.
        assertEquals(409, assertFailsWith<DecaApiException> { api.regenerateDriverInvite(token, companyId, luis.membershipId) }.status)
        api.setDriverActive(token, companyId, luis.membershipId, true)
        assertNotNull(api.regenerateDriverInvite(token, companyId, luis.membershipId).inviteUrl)
        // The list comes back ordered by name and shows the edited name.
        assertEquals(listOf("Eva Ruiz", "Luis Gil Sanz"), api.drivers(token, companyId).map { it.driverName })
    }

    // An unconfirmed client is undone unless the server holds it or it was changed meanwhile.
    @Test
    fun unconfirmedClientRollback() {
        val old = PassengerClient(1, "Colegio Sol")
        val candidate = PassengerClient(1, "Colegio Sol SL")
        val previous = PassengerOpsData(clients = listOf(old))
        val submitted = PassengerOpsData(clients = listOf(candidate))
        // When the fifth argument still holds the old client, the submitted change was not kept,
        // so the data equal to the submission is rolled back to previous.
        assertEquals(previous, rollbackUnconfirmedClient(submitted, previous, submitted, candidate, previous))
        // When the fifth argument holds the candidate, nothing is undone.
        assertEquals(submitted, rollbackUnconfirmedClient(submitted, previous, submitted, candidate, submitted))
        val later = submitted.copy(clients = listOf(candidate, PassengerClient(2, "Aero Club")))
        // With null in that place and a client added after the submission, only the candidate
        // reverts to its old name. The later client stays, and it is listed first.
        assertEquals(listOf("Aero Club", "Colegio Sol"), rollbackUnconfirmedClient(later, previous, submitted, candidate, null).clients.map { it.name })
    }

    // Fleet: the vehicle form refuses a repeated plate, negative numbers and malformed dates.
    @Test
    fun vehicleFormRules() {
        val data = PassengerOpsData(vehicles = listOf(PassengerVehicle(1, plate = "1234 ABC")))
        // "1234-abc" clashes with "1234 ABC", so plates are compared ignoring case and the
        // separator. The same plate on vehicle 1 itself is accepted on the next line.
        assertTrue(vehicleFormError(PassengerVehicle(2, plate = "1234-abc"), "", "", "", data)!!.startsWith("Ya hay"))
        assertNull(vehicleFormError(PassengerVehicle(1, plate = "1234 ABC", itvExpiry = "2027-01-31"), "55", "", "", data))
        // "-1" in the first numeric field is refused, while "55" above passes.
        assertTrue(vehicleFormError(PassengerVehicle(3, plate = "9999 XYZ"), "-1", "", "", data)!!.contains("números"))
        // An ITV date in day/month/year form is refused; the year-month-day form above passes.
        assertTrue(vehicleFormError(PassengerVehicle(3, plate = "9999 XYZ", itvExpiry = "31/01/2027"), "", "", "", data)!!.contains("ITV"))
    }

    // Favourites: the fleet seeds the saved vehicles once per plate; a saved plate is upper-cased and moves first.
    @Test
    fun favouriteVehiclesSeedAndSave() {
        val company = Random.nextLong(1_000_000, 9_000_000)
        // The two seeds differ only in spaces and case of the plate, so they collapse into one
        // entry. The first seed's name is the one kept.
        FavoritesStore.seedVehicles(ProductModule.VIAJEROS, company, listOf(SavedVehicle("Bus 12", "1234 ABC"), SavedVehicle("Bus 12 bis", " 1234 abc ")))
        FavoritesStore.saveVehicle(ProductModule.VIAJEROS, company, SavedVehicle(" Bus 20 ", "9999 zzz"))
        // The saved plate "9999 zzz" is stored as "9999 ZZZ" and placed ahead of the seeded
        // vehicle.
        assertEquals(listOf("9999 ZZZ", "1234 ABC"), FavoritesStore.vehicles(ProductModule.VIAJEROS, company).map { it.plate })
        FavoritesStore.deleteVehicle(ProductModule.VIAJEROS, company, "9999 ZZZ")
        assertEquals(listOf("Bus 12"), FavoritesStore.vehicles(ProductModule.VIAJEROS, company).map { it.name })
    }

    // Driver documents: an absence is kept in the record's notes with its reason; coming back today ends it yesterday.
    @Test
    fun driverAbsenceRecord() {
        val today = LocalDate.of(2026, 12, 16)
        // The absence starts before today and has no end date. encodeNotes packs the reason and
        // the note into the profile's notes field, and reason reads it back.
        val away = PassengerDriverProfile(7, unavailableFrom = "2026-12-10",
            notes = DriverAvailability.encodeNotes(DriverAbsenceReason.VACATION, "Avisar antes", true))
        assertEquals(DriverAbsenceReason.VACATION, DriverAvailability.reason(away.notes))
        assertTrue(DriverAvailability.onDay(away, today))
        // Returning today sets unavailableUntil to the day before today, so the driver counts as
        // available today.
        val back = DriverAvailability.returnToday(away, today)
        assertEquals("2026-12-15", back.unavailableUntil)
        assertFalse(DriverAvailability.onDay(back, today))
        // With an empty start date, errors returns only the message asking for the start.
        assertEquals(listOf("Indica desde cuándo no está disponible el conductor."), DriverAvailability.errors("", "2026-12-20"))
    }
}
