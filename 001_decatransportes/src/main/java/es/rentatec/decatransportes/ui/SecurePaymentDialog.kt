/*
 * Opens a separate desktop dialog window that hosts a Stripe payment page in an embedded webview,
 * sized from the monitor's usable area and closed through onDismiss. The header picks a wide or a
 * compact layout from the available width and screen height. The body checks SecureBrowserRuntime
 * on each composition and shows a restart notice, an error card with a retry action, a preparation
 * card with progress, or, once the runtime is initialized, the web surface. The web surface
 * watches each loaded URL for the return page and reports the result once through onReturned. It
 * also offers to open Stripe billing pages in the system browser, and it shows download status.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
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
import com.multiplatform.webview.web.defaultWebViewFactory
import com.multiplatform.webview.web.rememberWebViewNavigator
import com.multiplatform.webview.web.rememberWebViewState
import es.rentatec.decatransportes.util.SecureBrowserRuntime
import es.rentatec.decatransportes.util.StripeDocumentDownloads
import es.rentatec.decatransportes.util.StripeDocumentPopupHandler
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun SecurePaymentDialog(
    url: String,
    title: String = "Pago seguro",
    onDismiss: () -> Unit,
    onReturned: (Boolean) -> Unit
) {
    // Área útil del monitor, sin las zonas reservadas del sistema.
    val usableBounds = remember {
        // maximumWindowBounds is in screen pixels and excludes areas such as the taskbar. It is
        // read once and kept across recompositions, so moving to another monitor does not resize
        // the dialog.
        GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    }
    // Leaves a 36-unit margin, clamps the result, and then treats the pixel count as dp. For
    // example, a usable width of 1366 gives 1330, which is clamped to 1080, while 320 gives 300.
    val dialogWidth = (usableBounds.width - 36).coerceIn(300, 1080).dp
    // The height uses the same margin and clamp with a ceiling of 820. For example, a usable
    // height of 728 gives 692, and 600 gives 564.
    val dialogHeight = (usableBounds.height - 36).coerceIn(300, 820).dp
    // This depends only on the screen, not on the dialog's current size. For example, a usable
    // height of 600 counts as compact even if the window is later enlarged.
    val compactDialogHeight = usableBounds.height < 620
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(width = dialogWidth, height = dialogHeight),
        title = "$title · Vultor"
    ) {
        DeCaTheme {
            // The Unit key runs prepare() once when the dialog content enters composition, not on
            // every recomposition.
            LaunchedEffect(Unit) {
                // Prepara el componente de navegador seguro si aún no está listo.
                SecureBrowserRuntime.prepare()
            }
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = appBackground
            ) {
                Column(Modifier.fillMaxSize()) {
                    Surface(color = brandNavy, shadowElevation = 4.dp) {
                        BoxWithConstraints(Modifier.fillMaxWidth()) {
                            // Both conditions must hold. A 900 dp wide header on a compact screen
                            // still gets the single-line layout.
                            val wideEnough = maxWidth >= 620.dp && !compactDialogHeight
                            if (wideEnough) {
                                Row(
                                    Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 15.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    RentaTecBrand("PAGO SEGURO", true, true)
                                    Spacer(Modifier.width(18.dp))
                                    // The weight lets the title column take the remaining width,
                                    // which keeps the SSL badge and the close button at the right
                                    // edge.
                                    Column(Modifier.weight(1f)) {
                                        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                                        Text(
                                            "Stripe procesa la tarjeta. Vultor no recibe ni almacena sus datos.",
                                            color = Color(0xFFB5CADB),
                                            fontSize = 11.sp
                                        )
                                    }
                                    Surface(shape = RoundedCornerShape(999.dp), color = Color(0xFF12334E)) {
                                        Text(
                                            "SSL · Stripe",
                                            Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                                            color = Color.White,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    Spacer(Modifier.width(10.dp))
                                    // This button and the window's close request both call
                                    // onDismiss, so closing from the header and from the title bar
                                    // behave the same.
                                    TextButton(onClick = onDismiss) { Text("Cerrar", color = Color.White) }
                                }
                            } else {
                                // En ventanas estrechas o bajas la cabecera se compacta en una sola línea.
                                Row(
                                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = if (compactDialogHeight) 8.dp else 11.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(Modifier.weight(1f)) {
                                        Text("PAGO SEGURO · VULTOR", color = brandCyan, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp)
                                        Text(title, color = Color.White, fontSize = if (compactDialogHeight) 15.sp else 17.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                                    }
                                    Surface(shape = RoundedCornerShape(999.dp), color = Color(0xFF12334E)) {
                                        Text("SSL", Modifier.padding(horizontal = 8.dp, vertical = 5.dp), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                                    }
                                    Spacer(Modifier.width(6.dp))
                                    TextButton(onClick = onDismiss, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) { Text("Cerrar", color = Color.White, fontSize = 12.sp) }
                                }
                            }
                        }
                    }
                    when {
                        // The order of these branches matters. A required restart hides any error,
                        // and an error hides both the preparation card and the webview, even when
                        // the runtime reports initialized.
                        SecureBrowserRuntime.restartRequired -> BrowserStatus(
                            "Preparación completada",
                            "Es necesario cerrar y abrir Vultor una vez para activar el componente de pago seguro.",
                            null,
                            false
                        )
                        // An error that is empty or only whitespace counts as no error, so the
                        // code falls through to the later branches.
                        !SecureBrowserRuntime.error.isNullOrBlank() -> BrowserStatus(
                            "No se pudo preparar el pago seguro",
                            SecureBrowserRuntime.error ?: "No se pudo preparar el componente seguro.",
                            null,
                            true,
                            actionLabel = "Reintentar",
                            onAction = { SecureBrowserRuntime.retry() }
                        )
                        !SecureBrowserRuntime.initialized -> BrowserStatus(
                            "Preparando pago seguro",
                            "La primera vez puede tardar unos minutos. Solo se prepara el componente seguro que muestra Stripe dentro del programa.",
                            SecureBrowserRuntime.progress / 100f,
                            false
                        )
                        else -> {
                            // The webview is only composed once the runtime is initialized, so
                            // none of its state exists before then.
                            StripeWebSurface(url = url, onReturned = onReturned)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BrowserStatus(
    title: String,
    text: String,
    progress: Float?,
    isError: Boolean,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
) {
    // The card's height cap is taken from the dialog's current viewport, not from the screen
    // bounds used for the window size.
    val viewport = currentDialogViewport()
    // The checks go from the smallest case up, so a height under 430 dp gets 210 dp before the
    // other flags are looked at. Otherwise veryCompactHeight takes precedence over compactHeight.
    val maxCard = when {
        viewport.height < 430.dp -> 210.dp
        viewport.veryCompactHeight -> 270.dp
        viewport.compactHeight -> 390.dp
        else -> 560.dp
    }
    Box(
        Modifier.fillMaxSize().padding(if (viewport.compactHeight) 12.dp else 32.dp),
        contentAlignment = Alignment.Center
    ) {
        DialogScrollArea(maxCard, Modifier, true) {
            ElevatedCard(
                Modifier.fillMaxWidth().widthIn(max = 620.dp),
                shape = RoundedCornerShape(if (viewport.compactHeight) 17.dp else 22.dp),
                colors = CardDefaults.elevatedCardColors(containerColor = Color.White),
                elevation = CardDefaults.elevatedCardElevation(4.dp)
            ) {
                Column(
                    Modifier.padding(if (viewport.compactHeight) 20.dp else 34.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // In error cards the tone colours the badge text, and the title also switches
                    // to the theme's error colour.
                    val tone = if (isError) MaterialTheme.colorScheme.error else brandBlue
                    Surface(shape = RoundedCornerShape(999.dp), color = if (isError) softRed else softBlue) {
                        Text(if (isError) "REVISAR" else "PAGO SEGURO", Modifier.padding(horizontal = 11.dp, vertical = 6.dp), color = tone, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp)
                    }
                    // A non-null progress adds both a spinner here and a determinate bar below. A
                    // null progress leaves only a spacer, so the error and restart cards carry no
                    // progress indicators.
                    if (progress != null) {
                        Spacer(Modifier.height(if (viewport.compactHeight) 10.dp else 16.dp))
                        CircularProgressIndicator(Modifier.size(if (viewport.compactHeight) 30.dp else 40.dp))
                        Spacer(Modifier.height(if (viewport.compactHeight) 10.dp else 18.dp))
                    } else {
                        Spacer(Modifier.height(if (viewport.compactHeight) 10.dp else 16.dp))
                    }
                    Text(
                        title,
                        color = if (isError) MaterialTheme.colorScheme.error else brandNavy,
                        fontSize = if (viewport.compactHeight) 19.sp else 24.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The button is only shown when both a label and a callback are given. In the
                    // callers above, only the error card passes both.
                    if (actionLabel != null && onAction != null) {
                        Spacer(Modifier.height(14.dp))
                        Button(onClick = onAction) { Text(actionLabel, fontWeight = FontWeight.Bold) }
                    }
                    if (progress != null) {
                        Spacer(Modifier.height(if (viewport.compactHeight) 12.dp else 18.dp))
                        LinearProgressIndicator(
                            { progress.coerceIn(0f, 1f) },
                            Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(8.dp))
                        // The percentage uses the raw progress and truncates it. For example,
                        // 0.457 shows "45 %".
                        Text("${(progress * 100).toInt()} %", color = brandBlue, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

@Composable
private fun StripeWebSurface(url: String, onReturned: (Boolean) -> Unit) {
    // disablePopupWindows is set to false so that pages can open popups. Those popups reach the
    // StripeDocumentPopupHandler registered in the factory below.
    val state = rememberWebViewState(url) {
        customUserAgentString = "RentaTec-Windows/1.9.38 (225)"
        this.supportZoom = true
        this.desktopWebSettings.disablePopupWindows = false
    }
    val navigator = rememberWebViewNavigator()
    val downloadHandler = remember { StripeDocumentDownloads() }
    // A null status means no banner is shown under the webview.
    val downloadStatus by downloadHandler.status.collectAsState()
    // Libera el manejador de descargas al salir de esta pantalla.
    DisposableEffect(downloadHandler) { onDispose { downloadHandler.close() } }
    // This flag is remembered per composition of the surface. Once set, later loads of the return
    // page are ignored.
    var returned by remember { mutableStateOf(false) }

    // Detecta la página de retorno del pago y avisa una sola vez.
    LaunchedEffect(state.lastLoadedUrl) {
        // The match is a case-insensitive substring test anywhere in the URL. For example,
        // ".../desktop-return.php?status=success" reports true, while "?status=cancel", or a URL
        // with no status at all, reports false.
        val current = state.lastLoadedUrl.orEmpty()
        if (!returned && current.contains("desktop-return.php", ignoreCase = true)) {
            returned = true
            val success = current.contains("status=success", ignoreCase = true)
            // The key is lastLoadedUrl, so a new URL loaded during this 500 ms wait cancels the
            // running effect and starts a new one.
            delay(500)
            onReturned(success)
        }
    }

    // Set by the last attempt to open the external browser. A later successful attempt sets it
    // back to false.
    var openError by remember { mutableStateOf(false) }
    // The original url wins if it is itself a billing page. Otherwise the page currently shown is
    // used if it qualifies, and null hides the whole billing toolbar.
    val billing = when {
        isStripeBillingPage(url) -> url
        else -> state.lastLoadedUrl?.takeIf(::isStripeBillingPage)
    }

    Column(Modifier.fillMaxSize()) {
        if (billing != null) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The return button only appears after the webview has moved away from the
                // original url. Its label depends on whether that original url is a billing page.
                if (state.lastLoadedUrl != url) {
                    TextButton(onClick = { navigator.loadUrl(url) }) {
                        Text(if (isStripeBillingPage(url)) "Volver a facturación" else "Volver al pago")
                    }
                }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = {
                    openError = runCatching {
                        check(isStripeBillingPage(billing))
                        // Both the desktop API and its BROWSE action must be available, otherwise
                        // the attempt fails without calling browse.
                        check(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                        Desktop.getDesktop().browse(URI(billing))
                        false
                    }.getOrDefault(true)
                }) { Text("Abrir facturación segura de Stripe", color = Color(0xFF0B64C0)) }
            }
            if (openError) {
                Text(
                    "No se pudo abrir el navegador. Comprueba el navegador predeterminado de Windows.",
                    Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
        val loading = state.loadingState
        // Only the loading state carries a progress value. In any other state a thin spacer is
        // shown instead of the bar.
        if (loading is LoadingState.Loading) {
            LinearProgressIndicator({ loading.progress }, Modifier.fillMaxWidth())
        } else {
            Spacer(Modifier.height(3.dp))
        }
        // The weight gives the webview all the height left over after the toolbar, the error text,
        // the progress row and the download banner.
        Box(
            Modifier.fillMaxWidth().weight(1f).background(Color.White),
            contentAlignment = Alignment.TopStart
        ) {
            WebView(
                state = state,
                modifier = Modifier.fillMaxSize(),
                captureBackPresses = true,
                navigator = navigator,
                factory = { params ->
                    params.client.addLifeSpanHandler(StripeDocumentPopupHandler())
                    params.client.addDownloadHandler(downloadHandler)
                    defaultWebViewFactory(params)
                }
            )
        }
        // Placed after the weighted webview box, so the banner appears at the bottom edge while a
        // status is set.
        downloadStatus?.let { status ->
            Surface(color = if (status.isError) softRed else softBlue) {
                Text(
                    status.text,
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    color = if (status.isError) MaterialTheme.colorScheme.error else brandNavy,
                    fontSize = 12.sp
                )
            }
        }
    }
}

private fun isStripeBillingPage(url: String): Boolean = runCatching {
    val uri = URI(url)
    uri.scheme.equals("https", ignoreCase = true) &&
        uri.userInfo == null &&
        uri.port in setOf(-1, 443) &&
        uri.host?.lowercase(Locale.ROOT) in setOf(
            "billing.stripe.com",
            "invoice.stripe.com",
            "pay.stripe.com"
        )
}.getOrDefault(false)
