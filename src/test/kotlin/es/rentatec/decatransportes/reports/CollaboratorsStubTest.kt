/*
 * Tests saveCollaboratorEditor against StubServer. The editor reports through state holders and
 * hands every collaborator it saves to the callback, which here collects them in saved. The
 * pending mutation the editor keeps is replayed straight through mutateCollaborator to check that
 * a resend is answered with the same record. An edit made outside the editor then makes the draft
 * stale, so the next editor save must end in a conflict without reaching the callback.
 */
package es.rentatec.decatransportes.reports

import androidx.compose.runtime.mutableStateOf
import es.rentatec.decatransportes.StubServer
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.CollaboratorMutation
import es.rentatec.decatransportes.model.CompanyCollaborator
import es.rentatec.decatransportes.ui.saveCollaboratorEditor
import kotlin.random.Random
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class CollaboratorsStubTest {
    @BeforeTest
    fun startStubs() = StubServer.start()

    private val api = DecaApiClient()

    // The editor saves a new collaborator, a resend of the same mutation is answered once, an
    // edit from a stale copy gets the 409 that locks the form, and archiving drops it from the list.
    @Test
    fun saveResendConflictAndArchive() {
        val session = api.registerCompany("Ana Pérez", "Autocares Ana", "B" + Random.nextInt(10_000_000, 99_999_999),
            "collab${Random.nextInt(1, Int.MAX_VALUE)}@example.com", "clave-segura")
        val token = session.token!!
        val companyId = session.companies.single().companyId
        val draft = mutableStateOf(CompanyCollaborator(name = "  Autocares Norte ", email = "norte@example.com"))
        val busy = mutableStateOf(false); val conflict = mutableStateOf(false); val error = mutableStateOf<String?>(null)
        val pending = mutableStateOf<CollaboratorMutation?>(null); val uncertain = mutableStateOf(false)
        val saved = mutableListOf<CompanyCollaborator>()
        fun save() = runBlocking {
            saveCollaboratorEditor(companyId, this, busy, conflict, draft, error, pending, { saved += it }, api, token, uncertain)
        }
        save()
        val first = saved.single()
        // The name is stored with its leading and trailing spaces trimmed.
        assertEquals("Autocares Norte", first.name)
        assertEquals(first, api.mutateCollaborator(token, pending.value!!))
        // This edit, made outside the editor, moves the server copy forward, so `first` is now out
        // of date.
        api.mutateCollaborator(token, CollaboratorMutation.save(companyId, first.copy(phone = "928000000")))
        draft.value = first.copy(notes = "copia vieja")
        save()
        assertTrue(conflict.value)
        // The server did answer, with a conflict, so the outcome is not marked uncertain and the
        // callback is not called again.
        assertFalse(uncertain.value)
        assertEquals(1, saved.size)
        val current = api.companyCollaborators(token, companyId).single()
        // Archiving uses the copy just read, which carries the latest phone edit.
        api.mutateCollaborator(token, CollaboratorMutation.archive(companyId, current))
        assertTrue(api.companyCollaborators(token, companyId).isEmpty())
    }
}
