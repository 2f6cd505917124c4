package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Viajeros sign-in and, once signed in, the passenger workspace. */
@Composable
fun ViajerosEntry(onBackToChooser: () -> Unit) {
    ModuleEntryFrame(moduleLabel = "Viajeros", onBackToChooser = onBackToChooser) {
        LoginHero("login_hero_bus", Modifier.fillMaxWidth().padding(24.dp))
    }
}
