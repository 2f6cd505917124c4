package es.rentatec.decatransportes.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import es.rentatec.decatransportes.StubServer
import kotlin.test.BeforeTest
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class RootAppTest {
    // RootApp checks the desktop version at start: the stand-in hosts must resolve before the first lookup.
    @BeforeTest
    fun startStubs() = StubServer.start()

    // The start shows the module chooser; each module leads to its own entry and back.
    @Test
    fun chooserLeadsToEachModuleAndBack() = runComposeUiTest {
        setContent { DeCaTheme { RootApp { _, _ -> } } }
        onNodeWithText("Elige tu espacio de trabajo").assertExists()
        onNodeWithTag("entry-module-viajeros").performClick()
        onNodeWithText("VIAJEROS").assertExists()
        onNodeWithTag("entry-back-modules").performClick()
        onNodeWithTag("entry-module-mercancias").performClick()
        onNodeWithText("MERCANCÍAS").assertExists()
    }
}
