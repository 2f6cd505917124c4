/*
 * Renders ViajerosDrivers with no-op callbacks and four drivers, each with a different mix of
 * active, accessReady and pendingEmail. It then checks the «Invitar» entry in each driver's action
 * menu.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.model.DriverAccess
import kotlin.test.Test

// A driver's «Invitar» is offered only to an active driver whose access isn't ready yet or
// whose new e-mail waits to be confirmed, and only while nothing is busy.
@OptIn(ExperimentalTestApi::class)
class DriverInviteTest {
    @Test
    fun inviteIsOfferedOnlyWhenTheServerWouldSendIt() = runComposeUiTest {
        val drivers = listOf(
            DriverAccess(1, "Ana", "1A", "ana@example.com", active = true, accessReady = false),
            DriverAccess(2, "Bea", "2B", "bea@example.com", active = true, accessReady = true),
            DriverAccess(3, "Carla", "3C", "carla@example.com", active = true, accessReady = true, pendingEmail = "carla@nuevo.es"),
            DriverAccess(4, "Dora", "4D", "dora@example.com", active = false, accessReady = false),
        )
        // The no-op callbacks leave the list unchanged, so every driver keeps its state through
        // the loop.
        setContent { DeCaTheme { ViajerosDrivers(drivers, false, { _, _, _ -> }, { _, _, _, _ -> }, {}, {}) } }
        listOf("Ana" to true, "Bea" to false, "Carla" to true, "Dora" to false).forEach { (name, offered) ->
            onNodeWithContentDescription("Acciones de $name").performClick()
            onNodeWithText("Invitar").run { if (offered) assertIsEnabled() else assertIsNotEnabled() }
            // Clicking the block or activate entry closes the menu before the next driver is
            // checked; only the inactive driver shows «Activar».
            onNodeWithText(if (name == "Dora") "Activar" else "Bloquear").performClick()
        }
    }
}
