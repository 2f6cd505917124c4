/*
 * Shows a desktop dialog window that hosts an embedded card checkout page, sized from the screen's
 * usable area. Its content first asks SecureBrowserRuntime to initialize, then shows exactly one
 * of four states, checked in order: restart needed, setup error with retry, setup progress, or the
 * live web page. StripeWebSurface loads the given url and watches each loaded address, and reports
 * success or failure once through onReturned when a desktop return address appears. Closing the
 * window and the header's close button both call onDismiss.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.multiplatform.webview.web.LoadingState
import com.multiplatform.webview.web.WebView
import com.multiplatform.webview.web.rememberWebViewNavigator
import com.multiplatform.webview.web.rememberWebViewState
import es.rentatec.decatransportes.util.SecureBrowserRuntime
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.delay

@Composable
fun SecurePaymentDialog(
    url: String,
    title: String = "Pago seguro",
    onDismiss: () -> Unit,
    onReturned: (Boolean) -> Unit
) {
    // Read once and remembered, so later monitor or work-area changes do not resize a dialog that
    // is already open; the AWT bounds are in pixels but are used below as dp.
    val usable = remember { GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds }
    // Leaves a 36-unit margin and clamps to a range; for example, a 1920x1040 usable area gives
    // width 1884→1080 and height 1004→820, while 1366x728 gives 1080 wide and 692 high.
    val dialogWidth = (usable.width - 36).coerceIn(300, 1080).dp
    val dialogHeight = (usable.height - 36).coerceIn(300, 820).dp
    // Short screens switch the header to the tighter layout regardless of window width, and shrink
    // its padding and font.
    val compactHeight = usable.height < 620
    DialogWindow(
        onCloseRequest = onDismiss,
        title = "$title · RentaTec",
        state = rememberDialogState(width = dialogWidth, height = dialogHeight),
        visible = true,
        resizable = true,
        undecorated = false,
        transparent = false,
        alwaysOnTop = false
    ) {
        DeCaTheme {
            // Keyed on Unit, so initialization is requested once each time the dialog content
            // enters composition, not on every recomposition.
            LaunchedEffect(Unit) { SecureBrowserRuntime.ensureInitialized() }
            Surface(modifier = Modifier.fillMaxSize(), color = appBackground) {
                Column(modifier = Modifier.fillMaxSize()) {
                    Surface(color = brandNavy, shadowElevation = 4.dp) {
                        BoxWithConstraints(Modifier.fillMaxWidth()) {
                            // The wide header needs both at least 620dp of actual header width and
                            // a screen that is not short; failing either falls back to the
                            // single-line compact header.
                            val wideHeader = maxWidth >= 620.dp && !compactHeight
                            if (wideHeader) {
                                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 15.dp), verticalAlignment = Alignment.CenterVertically) {
                                    RentaTecBrand("PAGO SEGURO", compact = true, light = true)
                                    Spacer(Modifier.width(18.dp))
                                    Column(Modifier.weight(1f)) {
                                        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                                        Text("Stripe procesa la tarjeta. RentaTec no recibe ni almacena sus datos.", color = Color(0xFFB5CADB), fontSize = 11.sp)
                                    }
                                    Surface(color = Color(0xFF12334E), shape = RoundedCornerShape(999.dp)) {
                                        Text("TLS Stripe", modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp), color = Color(0xFFEAFBFF), fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp)
                                    }
                                    Spacer(Modifier.width(10.dp))
                                    TextButton(onClick = onDismiss) { Text("Cerrar", color = Color.White) }
                                }
                            } else {
                                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = if (compactHeight) 8.dp else 11.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text("PAGO SEGURO · RENTATEC", color = brandCyan, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp)
                                        Text(title, color = Color.White, fontSize = if (compactHeight) 15.sp else 17.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                                    }
                                    Surface(color = Color(0xFF12334E), shape = RoundedCornerShape(999.dp)) {
                                        Text("TLS Stripe", modifier = Modifier.padding(horizontal = 7.dp, vertical = 5.dp), color = Color(0xFFEAFBFF), fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
                                    }
                                    Spacer(Modifier.width(6.dp))
                                    TextButton(onClick = onDismiss, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) { Text("Cerrar", color = Color.White, fontSize = 12.sp) }
                                }
                            }
                        }
                    }
                    when {
                        // Branch order matters: a pending restart hides any error or progress, and
                        // an error wins over the not-initialized progress view, so the web page
                        // appears only when none of these hold.
                        SecureBrowserRuntime.restartRequired -> BrowserStatus(
                            "Preparación completada",
                            "Es necesario cerrar y abrir RentaTec una vez para activar el componente de pago seguro.",
                            progress = null,
                            isError = false
                        )
                        // Only a non-blank error message selects this branch; the retry button
                        // hands control back to SecureBrowserRuntime.retry().
                        !SecureBrowserRuntime.error.isNullOrBlank() -> BrowserStatus(
                            "No se pudo preparar el pago seguro",
                            SecureBrowserRuntime.error ?: "No se pudo preparar el componente seguro.",
                            progress = null,
                            isError = true,
                            actionLabel = "Reintentar",
                            onAction = { SecureBrowserRuntime.retry() }
                        )
                        // The runtime's progress is treated as a 0–100 figure and scaled to a
                        // fraction, e.g. 40 becomes 0.4.
                        !SecureBrowserRuntime.initialized -> BrowserStatus(
                            "Preparando pago seguro",
                            "La primera vez puede tardar unos minutos. Solo se prepara el componente seguro que muestra Stripe dentro del programa.",
                            progress = SecureBrowserRuntime.progress / 100f,
                            isError = false
                        )
                        else -> StripeWebSurface(url, onReturned)
                    }
                }
            }
        }
    }
}

@Composable
private fun BrowserStatus(title: String, text: String, progress: Float?, isError: Boolean, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    val viewport = currentDialogViewport()
    // Cases are tested from the smallest height up, so a viewport under 430dp gets 210dp even if
    // it also counts as very compact or compact.
    val statusBodyMax = when {
        viewport.height < 430.dp -> 210.dp
        viewport.veryCompactHeight -> 270.dp
        viewport.compactHeight -> 390.dp
        else -> 560.dp
    }
    // Compact heights use 12dp outer padding instead of 32dp so the card keeps more of the scarce
    // vertical space.
    Box(Modifier.fillMaxSize().padding(if (viewport.compactHeight) 12.dp else 32.dp), contentAlignment = Alignment.Center) {
        DialogScrollArea(maxBodyHeight = statusBodyMax, preferScrollableWhenShort = true) {
            ElevatedCard(modifier = Modifier.fillMaxWidth().widthIn(max = 620.dp), shape = RoundedCornerShape(if (viewport.compactHeight) 17.dp else 22.dp), colors = CardDefaults.elevatedCardColors(containerColor = Color.White), elevation = CardDefaults.elevatedCardElevation(defaultElevation = 4.dp)) {
                Column(Modifier.padding(if (viewport.compactHeight) 20.dp else 34.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Surface(shape = RoundedCornerShape(999.dp), color = if (isError) softRed else softBlue) {
                        Text(if (isError) "REVISAR" else "PAGO SEGURO", modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp), color = if (isError) MaterialTheme.colorScheme.error else brandBlue, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp)
                    }
                    Spacer(Modifier.height(if (viewport.compactHeight) 10.dp else 16.dp))
                    // A null progress hides both the spinner here and the bar and percentage
                    // below, which is how the restart and error states render.
                    if (progress != null) {
                        CircularProgressIndicator(modifier = Modifier.size(if (viewport.compactHeight) 30.dp else 40.dp))
                        Spacer(Modifier.height(if (viewport.compactHeight) 10.dp else 18.dp))
                    }
                    Text(title, color = if (isError) MaterialTheme.colorScheme.error else brandNavy, fontSize = if (viewport.compactHeight) 19.sp else 24.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(8.dp))
                    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The action button appears only when both a label and a callback are given;
                    // either one alone shows nothing.
                    if (actionLabel != null && onAction != null) {
                        Spacer(Modifier.height(14.dp))
                        Button(onClick = onAction) { Text(actionLabel, fontWeight = FontWeight.Bold) }
                    }
                    if (progress != null) {
                        Spacer(Modifier.height(if (viewport.compactHeight) 12.dp else 18.dp))
                        // Only the bar's value is clamped to 0–1; a value like 1.2 fills the bar
                        // completely.
                        LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                        // The label uses the raw value truncated toward zero, so 0.456 shows "45
                        // %" and 1.2 would show "120 %".
                        Text("${(progress * 100).toInt()} %", color = brandBlue, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

@Composable
private fun StripeWebSurface(url: String, onReturned: (Boolean) -> Unit) {
    // The state is keyed on url, so passing a different url builds a fresh state and starts a new
    // load.
    val state = rememberWebViewState(url) {
        customUserAgentString = "RentaTec-Windows/1.9.29 (216)"
        supportZoom = true
    }
    val navigator = rememberWebViewNavigator()
    // Guards against calling onReturned more than once if further pages load after the return
    // address.
    var handled by remember { mutableStateOf(false) }
    // Reports the payment result once, when the checkout redirects to the desktop return page.
    LaunchedEffect(state.lastLoadedUrl) {
        // A null address becomes empty text, which never matches, so nothing is reported before
        // the first load finishes.
        val current = state.lastLoadedUrl.orEmpty()
        if (!handled && current.contains("desktop-return.php", ignoreCase = true)) {
            handled = true
            // Any return address without "status=success" (case-insensitive) counts as failure,
            // including cancelled or unknown outcomes.
            val success = current.contains("status=success", ignoreCase = true)
            // If this composable leaves composition during the half-second wait, the effect's
            // coroutine is cancelled and onReturned is not called, although handled is already
            // set.
            delay(500)
            onReturned(success)
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        // While a page loads, its load fraction drives a thin bar; otherwise a 3dp spacer stands
        // in its place above the page.
        when (val loading = state.loadingState) {
            is LoadingState.Loading -> LinearProgressIndicator(progress = { loading.progress }, modifier = Modifier.fillMaxWidth())
            else -> Spacer(Modifier.height(3.dp))
        }
        Box(Modifier.fillMaxSize().background(Color.White)) {
            // Back presses are routed to the web view's own history through the shared navigator
            // instead of leaving the page.
            WebView(state = state, modifier = Modifier.fillMaxSize(), captureBackPresses = true, navigator = navigator)
        }
    }
}
