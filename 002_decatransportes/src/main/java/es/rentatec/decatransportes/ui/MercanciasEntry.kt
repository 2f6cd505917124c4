/*
 * Signs a user into the Mercancías module or registers a new company, then replaces the sign-in
 * screen with the goods workspace. MercanciasEntry owns token, session, busy and error as shared
 * MutableState holders and hands them to top-level helpers that write them.
 * restoreMercanciasSession tries the saved token once, when the screen first appears. Whenever
 * session becomes non-null, the screen switches to the workspace. Logout clears storage and state
 * before the server logout is launched. The login form is prefilled from stored credentials, and
 * the registration form keeps its submit button locked behind a consent checkbox.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import es.rentatec.decatransportes.api.TruckApiClient
import es.rentatec.decatransportes.model.TruckSession
import es.rentatec.decatransportes.util.DesktopFiles
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SecureCredentialStore
import es.rentatec.decatransportes.util.SessionStore
import es.rentatec.decatransportes.util.shouldDiscardStoredSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes a signed-in or registered session: keeps its token for the next start and opens the
 * workspace. A session without a token is refused.
 */
internal fun mercanciasAcceptSession(
    error: MutableState<String?>,
    token: MutableState<String?>,
    session: MutableState<TruckSession?>,
    email: String,
    truck: TruckSession,
) {
    // The token is checked before anything is stored, so a null or blank token leaves
    // SessionStore, token and session untouched and only sets the message.
    val newToken = truck.token
    if (newToken.isNullOrBlank()) {
        error.value = "El servidor no devolvió la sesión."
        return
    }
    // The token is stored under the MERCANCIAS key, but the email is saved without a module key.
    // Storage is written before state, and session is set last because it is the value that flips
    // MercanciasEntry to the workspace.
    SessionStore.saveToken(ProductModule.MERCANCIAS, newToken)
    SessionStore.saveEmail(email)
    token.value = newToken
    session.value = truck
}

/**
 * Silent restore of the saved token through [fetch] (me). Only a refused token (401) is
 * forgotten; any other failure keeps it for the next start and shows the message.
 */
internal suspend fun restoreMercanciasSession(
    error: MutableState<String?>,
    token: MutableState<String?>,
    session: MutableState<TruckSession?>,
    fetch: suspend (String) -> TruckSession,
) {
    // With no saved token this returns at once, leaving error null, and the caller simply ends its
    // restoring phase.
    val saved = SessionStore.token(ProductModule.MERCANCIAS) ?: return
    // fetch runs on the IO dispatcher, and any exception it throws lands in onFailure instead of
    // escaping to the caller.
    runCatching { withContext(Dispatchers.IO) { fetch(saved) } }
        .onSuccess { restored ->
            // me returns no token: the session keeps the saved one.
            token.value = saved
            // After this, token.value and the session's token are the same string, which is the
            // value logout later hands to the server.
            session.value = restored.copy(token = saved)
        }
        .onFailure {
            // When the token is discarded no message is set, so the user just sees an empty login
            // form.
            if (shouldDiscardStoredSession(it)) SessionStore.clearToken(ProductModule.MERCANCIAS)
            else error.value = it.message ?: "No se pudo recuperar la sesión."
        }
}

/** Mercancías sign-in and, once signed in, the goods workspace. */
@Composable
fun MercanciasEntry(onBackToChooser: () -> Unit) {
    // remember keeps one client, scope and set of state holders across recompositions, so the
    // helpers always write the same objects that this function reads.
    val api = remember { TruckApiClient() }
    val scope = rememberCoroutineScope()
    val token = remember { mutableStateOf<String?>(null) }
    val session = remember { mutableStateOf<TruckSession?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Starts true, so the frame and login button stay disabled until the restore attempt finishes
    // and a manual login cannot race it.
    var restoring by remember { mutableStateOf(true) }
    // Keyed on Unit, so this runs once when the screen enters composition.
    // restoreMercanciasSession catches its own failures, so restoring is cleared after success and
    // after failure alike.
    LaunchedEffect(Unit) {
        restoreMercanciasSession(error, token, session) { restoreSession(api, it) }
        restoring = false
    }
    // Reading session.value here means any helper that sets or clears it triggers a recomposition
    // that picks the branch.
    val current = session.value
    if (current != null) {
        // The old token is read before the state is cleared, so the server logout can still use it
        // while the local sign-out happens without waiting for the network.
        MercanciasWorkspace(current, onLogout = {
            val old = token.value
            SessionStore.clearToken(ProductModule.MERCANCIAS)
            token.value = null
            session.value = null
            if (old != null) scope.launch { logoutMercanciasSession(api, old) }
        })
        // Returning here skips the whole sign-in layout while a session exists.
        return
    }
    var registering by remember { mutableStateOf(false) }
    // The frame counts as busy during either a request or the startup restore.
    ModuleEntryFrame(moduleLabel = "Mercancías", onBackToChooser = onBackToChooser, busy = busy.value || restoring) {
        Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            LoginHero("login_hero_truck", Modifier.weight(1f))
            Column(Modifier.weight(1f).widthIn(max = 460.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (registering) {
                    // The registration form is disabled only by busy, not by restoring, unlike the
                    // login form.
                    MercanciasRegistrationForm(busy.value) { registration ->
                        scope.launch { createMercanciasCompany(busy, error, api, registration, token, session) }
                    }
                    // Switching forms also clears error, so a message from one form never shows
                    // under the other.
                    TextButton(onClick = { registering = false; error.value = null }) { Text("Ya tengo cuenta: iniciar sesión") }
                } else {
                    MercanciasLoginForm(busy.value || restoring) { email, password ->
                        scope.launch { mercanciasLogin(busy, error, api, email, password, token, session) }
                    }
                    TextButton(onClick = { registering = true; error.value = null }) { Text("Registrar una empresa nueva") }
                }
                // One error line serves both forms and also shows restore failures.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("mercancias-error")) }
                TextButton(onClick = { DesktopFiles.openUrl(TruckApiClient.SUPPORT_WHATSAPP_URL) }) { Text("Ayuda por WhatsApp") }
            }
        }
    }
}

@Composable
private fun MercanciasLoginForm(busy: Boolean, onLogin: (String, String) -> Unit) {
    // Prefers the email saved with the credentials; if that is blank, falls back to the last email
    // SessionStore kept, for example the one saved by mercanciasAcceptSession.
    var email by remember {
        mutableStateOf(SecureCredentialStore.savedEmail(ProductModule.MERCANCIAS).ifBlank { SessionStore.email() })
    }
    // Kept as a MutableState holder rather than a delegated var, so PasswordClearEffect receives
    // the holder itself. Without saved credentials the field starts empty.
    val password = remember {
        mutableStateOf(SecureCredentialStore.loadSaved(ProductModule.MERCANCIAS)?.password.orEmpty())
    }
    // Keyed on Unit, so the effect is set up once per form shown, and disposed when the form
    // leaves composition, for example on switching to registration.
    DisposableEffect(Unit) { PasswordClearEffect(password) }
    Text("Iniciar sesión", style = MaterialTheme.typography.titleLarge)
    OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("mercancias-email"))
    OutlinedTextField(
        password.value, { password.value = it }, label = { Text("Contraseña") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth().testTag("mercancias-password")
    )
    // Values are passed exactly as typed; this form does no trimming or blank check.
    Button(onClick = { onLogin(email, password.value) }, enabled = !busy, modifier = Modifier.testTag("mercancias-login")) { Text("Entrar") }
}

@Composable
private fun MercanciasRegistrationForm(busy: Boolean, onRegister: (CompanyRegistration) -> Unit) {
    // Every registration field starts empty and nothing is prefilled from stored credentials.
    var ownerName by remember { mutableStateOf("") }
    var companyName by remember { mutableStateOf("") }
    var taxId by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Starts unchecked on each showing of the form, so consent must be given again after switching
    // away and back.
    var accepted by remember { mutableStateOf(false) }
    DisposableEffect(Unit) { PasswordClearEffect(password) }
    Text("Registrar empresa", style = MaterialTheme.typography.titleLarge)
    OutlinedTextField(ownerName, { ownerName = it }, label = { Text("Nombre del titular") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(companyName, { companyName = it }, label = { Text("Razón social") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(taxId, { taxId = it }, label = { Text("NIF/CIF") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(
        password.value, { password.value = it }, label = { Text("Contraseña") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(accepted, { accepted = it })
        Text("He leído y acepto las condiciones y la política de privacidad")
    }
    Row {
        // These links open outside the app and change no form state.
        TextButton(onClick = { DesktopFiles.openUrl(TruckApiClient.TERMS_URL) }) { Text("Condiciones") }
        TextButton(onClick = { DesktopFiles.openUrl(TruckApiClient.PRIVACY_URL) }) { Text("Privacidad") }
        TextButton(onClick = { DesktopFiles.openUrl(TruckApiClient.COMPANY_REGISTRATION_URL) }) { Text("Pedir alta asistida") }
    }
    // Registration sends the terms as accepted, so the consent comes first.
    Button(
        onClick = { onRegister(CompanyRegistration(ownerName, companyName, taxId, email, password.value)) },
        enabled = !busy && accepted
    ) { Text("Crear empresa") }
}
