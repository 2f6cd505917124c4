/*
 * Checks desktopUpdateLevel. A forced flag outranks a required one, but only on a published
 * release. A required flag alone gives PROMPT, and an unpublished release or one with no flags
 * gives NONE.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.model.DesktopReleaseInfo
import kotlin.test.Test
import kotlin.test.assertEquals

class DesktopUpdateLevelTest {
    @Test
    fun forcedUpdateBlocksRequiredOneIsOfferedUnpublishedIsIgnored() {
        assertEquals(DesktopUpdateLevel.FORCED, desktopUpdateLevel(DesktopReleaseInfo(published = true, forceUpdate = true, updateRequired = true)))
        assertEquals(DesktopUpdateLevel.PROMPT, desktopUpdateLevel(DesktopReleaseInfo(published = true, updateRequired = true)))
        assertEquals(DesktopUpdateLevel.NONE, desktopUpdateLevel(DesktopReleaseInfo(published = false, forceUpdate = true)))
        assertEquals(DesktopUpdateLevel.NONE, desktopUpdateLevel(DesktopReleaseInfo(published = true)))
    }
}
