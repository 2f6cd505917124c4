/*
 * A Compose plate-entry field that offers a dropdown of known plates and can optionally save a
 * newly typed plate. Plates are compared through plateSuggestionKey, so spellings that differ only
 * in case, spaces or hyphens count as the same plate. decaPlateCanRemember decides which typed
 * values may be saved. DecaPlateField lists plates saved during this session (localPlates) ahead
 * of the caller's plates. Its save() runs onRememberPlate in a coroutine, adds the result to
 * localPlates, and replaces the typed text only if the user has not edited it since.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Accepts a value whose key has 2 to 20 code points, all letters or digits. For example, "12-ab"
 * becomes "12AB", which has 4 code points and passes, while "A" is too short and "AB/1" fails on
 * the slash. Code points are counted rather than chars, so a surrogate pair counts once.
 */
internal fun decaPlateCanRemember(value: String): Boolean {
    val key = plateSuggestionKey(value)
    val length = key.codePointCount(0, key.length)
    return length in 2..20 && key.codePoints().allMatch { Character.isLetterOrDigit(it) }
}

/** Two spellings of one plate share this key: upper case, without spaces or hyphens ("1234-abc" and "1234 ABC"). */
internal fun plateSuggestionKey(value: String): String =
    value.uppercase(Locale.ROOT).filterNot { it.isWhitespace() || it == '-' }

/**
 * When onRememberPlate is null, canRemember is always false, so no save button appears and Enter
 * is not consumed. The callback returns the spelling it stored.
 */
@Composable
fun DecaPlateField(scopeKey: String, value: String, onChange: (String) -> Unit, plates: List<String>, modifier: Modifier = Modifier, label: String = "Matrícula *", enabled: Boolean = true, pickerLabel: String = "Matrículas guardadas", onRememberPlate: (suspend (String) -> String)? = null) {
    // Changing scopeKey discards all remembered state (local plates, status, menu) and cancels the
    // coroutine scope, so plates saved under one key do not appear under another.
    androidx.compose.runtime.key(scopeKey) {
        val scope = rememberCoroutineScope()
        var expanded by remember { mutableStateOf(false) }
        var saving by remember { mutableStateOf(false) }
        var status by remember { mutableStateOf<String?>(null) }
        var statusIsError by remember { mutableStateOf(false) }
        var localPlates by remember { mutableStateOf<List<String>>(emptyList()) }
        // localPlates comes first, so distinctBy keeps the just-saved spelling over an equivalent
        // one from plates. Blank entries are dropped.
        val options = (localPlates + plates).filter { it.isNotBlank() }.distinctBy(::plateSuggestionKey)
        val selectedKnown = options.any { plateSuggestionKey(it) == plateSuggestionKey(value) }
        // Typing "1234 abc" while "1234ABC" is listed makes selectedKnown true, so saving is not
        // offered.
        val canRemember = enabled && !saving && !selectedKnown && decaPlateCanRemember(value) && onRememberPlate != null
        // The coroutine reads these holders after its suspension, so it sees the latest text and
        // callback rather than the ones captured at launch.
        val currentValue = androidx.compose.runtime.rememberUpdatedState(value)
        val currentOnChange = androidx.compose.runtime.rememberUpdatedState(onChange)

        fun save() {
            // Both the Enter key and the button call this, so the guard blocks a second save while
            // one is running.
            if (saving || !canRemember) {
                return
            }
            // The value is captured here, so later edits do not change what is saved or compared.
            val requested = value
            saving = true
            statusIsError = false
            status = null
            expanded = false
            scope.launch {
                try {
                    val saved = checkNotNull(onRememberPlate)(requested)
                    // If the scope was cancelled during the call, this stops before any state is
                    // touched.
                    kotlinx.coroutines.currentCoroutineContext().ensureActive()
                    // A returned spelling with a different key throws IllegalStateException, which
                    // the generic catch reports as a failed save.
                    check(plateSuggestionKey(saved) == plateSuggestionKey(requested))
                    localPlates = (listOf(saved) + localPlates).distinctBy(::plateSuggestionKey)
                    // Only an unchanged field is replaced, e.g. "1234ABC" becomes the stored "1234
                    // ABC".
                    if (currentValue.value == requested) {
                        currentOnChange.value(saved)
                    }
                    status = "Matrícula guardada para esta empresa."
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown rather than reported as a save error.
                    throw exception
                } catch (exception: Exception) {
                    statusIsError = true
                    status = "No se pudo guardar en la lista. Conservamos la matrícula; puedes seguir con la hoja o volver a guardarla."
                } finally {
                    // Runs on success, failure and cancellation alike, so the field is never left
                    // disabled.
                    saving = false
                }
            }
        }

        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Box(Modifier.fillMaxWidth()) {
                // Input is uppercased with Locale.ROOT, and any edit clears the status message.
                // Enter is handled on KeyUp only when saving is possible; otherwise the event
                // passes on.
                OutlinedTextField(value = value, onValueChange = { onChange(it.uppercase(Locale.ROOT)); status = null; statusIsError = false }, enabled = enabled && !saving, singleLine = true, label = { Text(label) }, modifier = Modifier.fillMaxWidth().semantics { contentDescription = label }.onPreviewKeyEvent { event -> if (event.key == Key.Enter && event.type == KeyEventType.KeyUp && canRemember) {
                    save()
                    true
                } else {
                    false
                } }, placeholder = { Text("4580 LTJ") }, trailingIcon = { IconButton(onClick = { expanded = !expanded }, enabled = enabled && !saving, modifier = Modifier.semantics { contentDescription = pickerLabel }) { Icon(Icons.Outlined.ArrowDropDown, null) } })
                // focusable = false keeps keyboard focus in the text field. The menu is hidden
                // while saving or disabled even if expanded stays true.
                DropdownMenu(expanded = expanded && enabled && !saving, onDismissRequest = { expanded = false }, modifier = Modifier.heightIn(max = 280.dp), properties = PopupProperties(focusable = false)) {
                    if (options.isEmpty()) {
                        DropdownMenuItem(text = { Text("Escribe la primera matrícula") }, onClick = { expanded = false }, enabled = false)
                    }
                    options.forEach { plate -> DropdownMenuItem(text = { Text(plate) }, onClick = { onChange(plate); status = null; statusIsError = false; expanded = false }) }
                }
            }
            when {
                // Branch order matters: saving hides the button. Once a status is set, the hints
                // are replaced by the status line below.
                saving -> Text("Guardando matrícula…", style = MaterialTheme.typography.bodySmall)
                canRemember -> TextButton(onClick = ::save, contentPadding = PaddingValues(horizontal = 0.dp, vertical = 2.dp)) { Text("Guardar matrícula") }
                selectedKnown && status == null -> Text("Disponible en las hojas de esta empresa.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                status == null -> Text("Las matrículas nuevas también se guardan al generar la hoja.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            status?.let { message -> Text(message, color = if (statusIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
