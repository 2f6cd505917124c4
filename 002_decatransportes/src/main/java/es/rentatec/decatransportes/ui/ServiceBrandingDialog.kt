/*
 * Lets the company owner see, upload or remove the logo printed on the company's documents. The
 * dialog keeps the latest server reply in `branding`, and its "has_logo" field drives the text and
 * which buttons show. Every reply passes through `acceptServiceBrandingResponse` before it is
 * stored. `loading` disables every button and blocks dismissal: `act` sets it and clears the last
 * failure before launching an action. `act` never clears `loading` itself, so the launched action,
 * which receives both states, has to settle them.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import es.rentatec.decatransportes.api.DecaApiClient
import es.rentatec.decatransportes.api.companyDocumentLogoFromResponse
import java.io.File
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The image chosen for the company's document logo; null when the choice is cancelled. */
fun selectCompanyLogo(): File? {
    // Written inside the lambda and read after it has run: `invokeAndWait` blocks until the event
    // thread has finished it.
    var selected: File? = null
    val selection: () -> Unit = {
        val chooser = JFileChooser().apply {
            dialogTitle = "Logo de la empresa"
            // Restricts the chooser to PNG, JPG/JPEG and WebP images.
            fileFilter = FileNameExtensionFilter("Imagen (PNG, JPG, WebP)", "png", "jpg", "jpeg", "webp")
        }
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) selected = chooser.selectedFile
    }
    // invokeAndWait throws on the event dispatch thread, so the chooser runs directly there.
    if (SwingUtilities.isEventDispatchThread()) selection() else SwingUtilities.invokeAndWait(selection)
    // Null when the chooser was cancelled or closed.
    return selected
}

/** Keeps the server's branding reply once it passes the checks the documents' logo passes (this company's, a PNG). */
fun acceptServiceBrandingResponse(companyId: Long, brandingState: MutableState<JSONObject>, response: JSONObject) {
    // The returned value is not used; the call is made for its checks. If it throws, the
    // assignment below is skipped and the state keeps its previous reply.
    companyDocumentLogoFromResponse(response, companyId)
    brandingState.value = response
}

/**
 * «Logo de la empresa», for the owner: the logo that the company's documents print, read with
 * [loadServiceBranding], chosen and uploaded with [replaceServiceBrandingLogo] or removed with
 * [removeServiceBrandingLogo].
 */
@Composable
fun ServiceBrandingDialog(api: DecaApiClient, token: String, companyId: Long, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // These states are keyed on the company, so a dialog opened for another company starts empty
    // and loading again.
    val branding = remember(companyId) { mutableStateOf(JSONObject()) }
    val failure = remember(companyId) { mutableStateOf("") }
    val loading = remember(companyId) { mutableStateOf(true) }
    // Loads once per company. A failure is shown as text, and `loading` is cleared on both paths
    // so the buttons come back.
    LaunchedEffect(companyId) {
        try {
            acceptServiceBrandingResponse(companyId, branding, withContext(Dispatchers.IO) { loadServiceBranding(api, token, companyId) })
        } catch (error: Exception) {
            failure.value = error.message ?: "No se pudo leer el logo."
        } finally {
            loading.value = false
        }
    }
    // Clears the old error and disables the dialog before launching. It does not wait for the
    // action or reset `loading`.
    fun act(action: suspend () -> Unit) {
        failure.value = ""
        loading.value = true
        scope.launch { action() }
    }
    // A reply without "has_logo", including the empty starting object, counts as no logo.
    val hasLogo = branding.value.optBoolean("has_logo")
    AlertDialog(
        onDismissRequest = { if (!loading.value) onDismiss() },
        title = { Text("Logo de la empresa") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    when {
                        // While loading, the status text replaces the logo state, so the text
                        // never describes a stale reply.
                        loading.value -> "Un momento…"
                        hasLogo -> "Los documentos de la empresa llevan el logo guardado."
                        else -> "La empresa no tiene logo: sus documentos salen sin él."
                    },
                )
                // Fixed hint shown to the user.
                Text("Imagen PNG de hasta 8 MiB.", color = textMuted, fontSize = 12.sp)
                if (failure.value.isNotEmpty()) Text(failure.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button({ act { replaceServiceBrandingLogo(api, token, companyId, branding, failure, loading) } }, enabled = !loading.value) {
                // Upload and replace use the same action; only the label changes.
                Text(if (hasLogo) "Cambiar logo" else "Subir logo")
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Remove is offered only when the current reply says a logo exists.
                if (hasLogo) TextButton({ act { removeServiceBrandingLogo(api, token, companyId, branding, failure, loading) } }, enabled = !loading.value) {
                    Text("Quitar logo")
                }
                // Close is also disabled during a request, matching the outside-click rule above.
                TextButton(onDismiss, enabled = !loading.value) { Text("Cerrar") }
            }
        },
    )
}
