package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.model.SessionPayload
import es.rentatec.decatransportes.util.DesktopFiles
import es.rentatec.decatransportes.util.ProductModule
import es.rentatec.decatransportes.util.SecureCredentialStore
import es.rentatec.decatransportes.util.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Viajeros sign-in and company registration. Both hand the session to acceptSession through
 * viajerosSignIn and viajerosRegister; registration sends the acceptance of the conditions, so it
 * is asked for here.
 */
@Composable
internal fun ViajerosSignInForm(
    api: DecaApiClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    token: MutableState<String?>,
    session: MutableState<SessionPayload?>,
) {
    val scope = rememberCoroutineScope()
    var registering by remember { mutableStateOf(false) }
    val email = remember { mutableStateOf(SessionStore.email()) }
    val password = remember { mutableStateOf("") }
    var ownerName by remember { mutableStateOf("") }
    var companyName by remember { mutableStateOf("") }
    var taxId by remember { mutableStateOf("") }
    var accepted by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    DisposableEffect(Unit) { PasswordClearEffect(password) }
    LaunchedEffect(Unit) {
        // Saved credentials exist only where the store is supported (Windows); elsewhere the last
        // e-mail used stays in the field.
        withContext(Dispatchers.IO) { SecureCredentialStore.loadSaved(ProductModule.VIAJEROS) }?.let {
            email.value = it.email
            password.value = it.password
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(Modifier.widthIn(max = 560.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            LoginHero("login_hero_bus")
            Text(
                if (registering) "Registrar una empresa" else "Iniciar sesión",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.ExtraBold,
            )
            if (registering) {
                OutlinedTextField(ownerName, { ownerName = it }, Modifier.fillMaxWidth(), label = { Text("Nombre y apellidos") }, singleLine = true)
                OutlinedTextField(companyName, { companyName = it }, Modifier.fillMaxWidth(), label = { Text("Empresa") }, singleLine = true)
                OutlinedTextField(taxId, { taxId = it }, Modifier.fillMaxWidth(), label = { Text("NIF/CIF") }, singleLine = true)
            }
            OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("Correo electrónico") }, singleLine = true)
            OutlinedTextField(
                password.value, { password.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Contraseña") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
            )
            if (registering) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(accepted, { accepted = it })
                    Text("He leído y acepto los Términos y Condiciones y la Política de privacidad.")
                }
                Row {
                    TextButton({ DesktopFiles.openUrl("https://company.example/terms.html") }) { Text("Términos y Condiciones") }
                    TextButton({ DesktopFiles.openUrl("https://company.example/privacy_policy.html") }) { Text("Privacidad") }
                }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            notice?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            if (registering) {
                Button(
                    onClick = {
                        val registration = CompanyRegistration(ownerName, companyName, taxId, email.value, password.value)
                        scope.launch { viajerosRegister(busy, error, api, registration, token, session) }
                    },
                    enabled = accepted && !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Crear empresa") }
            } else {
                Button(
                    onClick = {
                        notice = null
                        scope.launch { viajerosSignIn(busy, error, api, email.value, password.value, token, session) }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Entrar") }
                TextButton(
                    onClick = {
                        scope.launch {
                            busy.value = true
                            error.value = null
                            runCatching { withContext(Dispatchers.IO) { api.requestPasswordReset(email.value) } }
                                .onSuccess { notice = it }
                                .onFailure { error.value = it.message ?: "No se pudo solicitar el cambio de contraseña." }
                            busy.value = false
                        }
                    },
                    enabled = !busy.value,
                ) { Text("¿Has olvidado la contraseña?") }
            }
            TextButton({ registering = !registering; error.value = null; notice = null }, enabled = !busy.value) {
                Text(if (registering) "Ya tengo cuenta: iniciar sesión" else "Registrar una empresa nueva")
            }
            TextButton({ DesktopFiles.openUrl(DecaApiClient.COMPANY_REGISTRATION_URL) }) {
                Text("¿Dudas con el alta? Escríbenos por WhatsApp")
            }
        }
    }
}
