package es.rentatec.decatransportes.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class SeasonalBrandingTest {
    // The seasonal icon document picks the window icon; a document that breaks the schema keeps the current one.
    @Test
    fun seasonalDocumentSelectsTheIconAndItsResourceExists() {
        val selection = parseSeasonalSelection("""{"schema":1,"revision":7,"icon":"christmas"}""")
        assertEquals(SeasonalSelection(SeasonalIcon.CHRISTMAS, 7), selection)
        assertNotNull(SeasonalBranding::class.java.getResourceAsStream(selection!!.icon.resource))
        assertNull(parseSeasonalSelection("""{"schema":"1","revision":7,"icon":"christmas"}"""))
        assertNull(parseSeasonalSelection("""{"schema":1,"revision":7,"icon":"easter"}"""))
    }
}
