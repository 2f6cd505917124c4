package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Mercancías sign-in and, once signed in, the goods workspace. */
@Composable
fun MercanciasEntry(onBackToChooser: () -> Unit) {
    ModuleEntryFrame(moduleLabel = "Mercancías", onBackToChooser = onBackToChooser) {
        LoginHero("login_hero_truck", Modifier.fillMaxWidth().padding(24.dp))
    }
}
