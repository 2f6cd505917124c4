/*
 * Shows a local map page in a Compose WebView, keeps navigation on that page, and talks to it over
 * a JavaScript bridge. Messages the page sends to "fleetMap" go to onMessage, and a "ready"
 * message increments readyGeneration. That counter gates pushing the payload through setState and
 * sending commands through command. A bad URL, a failed script call, a main-frame load error or no
 * ready signal within 20 seconds each end in one onFailure call. Changing pageUrl rebuilds all
 * state.
 */
package es.rentatec.decatransportes.ui

import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import com.multiplatform.webview.jsbridge.IJsMessageHandler
import com.multiplatform.webview.jsbridge.JsMessage
import com.multiplatform.webview.jsbridge.rememberWebViewJsBridge
import com.multiplatform.webview.request.RequestInterceptor
import com.multiplatform.webview.request.WebRequest
import com.multiplatform.webview.request.WebRequestInterceptResult
import com.multiplatform.webview.setting.WebSettings
import com.multiplatform.webview.web.LoadingState
import com.multiplatform.webview.web.WebView
import com.multiplatform.webview.web.WebViewNavigator
import com.multiplatform.webview.web.rememberWebViewNavigator
import com.multiplatform.webview.web.rememberWebViewState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

@Composable
internal fun FleetMapWebView(
    pageUrl: String,
    payload: String,
    commandName: String,
    commandSequence: Int,
    onMessage: (String) -> Unit,
    onFailure: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // All state is reset whenever the page URL changes.
    key(pageUrl) {
        // The bridge handler and effects are created once, so they read these holders to call the
        // newest callbacks without restarting.
        val currentOnMessage by rememberUpdatedState(onMessage)
        val currentOnFailure by rememberUpdatedState(onFailure)
        // Only a plain local file URI without authority, query or fragment is accepted.
        val trustedPageUrl = remember(pageUrl) {
            // Parse errors become null and so take the failure path. Normalizing drops dot
            // segments, so the comparison with request URIs below matches equivalent spellings.
            val uri = runCatching { URI(pageUrl).normalize() }.getOrNull()
            uri?.takeIf { candidate ->
                candidate.scheme.equals("file", ignoreCase = true) &&
                    !candidate.isOpaque &&
                    candidate.rawAuthority.isNullOrEmpty() &&
                    !candidate.path.isNullOrBlank() &&
                    candidate.query == null &&
                    candidate.fragment == null
            }
        }
        if (trustedPageUrl == null) {
            LaunchedEffect(Unit) { currentOnFailure("No se pudo iniciar el mapa interactivo.") }
            return@key
        }
        val scope = rememberCoroutineScope()
        // Zero means the page has not announced readiness. A later "ready" after a reload raises
        // it again, which re-runs the payload and command effects.
        var readyGeneration by remember { mutableIntStateOf(0) }
        var failureReported by remember { mutableStateOf(false) }

        // The latch keeps onFailure to one call even if the timeout, a script error and a load
        // error all occur. It also stops further messages from being forwarded.
        fun reportFailure() {
            if (failureReported) return
            failureReported = true
            currentOnFailure("No se pudo iniciar el mapa interactivo.")
        }

        fun configureWebSettings(settings: WebSettings) {
            settings.isJavaScriptEnabled = true
            settings.customUserAgentString = "RentaTec-Windows/1.9.29 (216)"
            settings.zoomLevel = 1.0
            settings.supportZoom = false
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            settings.desktopWebSettings.offScreenRendering = false
            settings.desktopWebSettings.transparent = false
            settings.desktopWebSettings.disablePopupWindows = true
        }
        // Main-frame navigation is limited to the trusted page, plus about:blank before it has been requested.
        val requestInterceptor = remember(trustedPageUrl) {
            // This flag is owned by one interceptor instance. Once the trusted page has been
            // allowed, about:blank is rejected from then on.
            val approvedNavigation = AtomicBoolean(false)
            object : RequestInterceptor {
                override fun onInterceptUrlRequest(
                    request: WebRequest,
                    navigator: WebViewNavigator,
                ): WebRequestInterceptResult {
                    val requestUri = runCatching { URI(request.url).normalize() }.getOrNull()
                    val allowTrustedPage = request.isForMainFrame && requestUri == trustedPageUrl
                    val allowInitialBlank = request.isForMainFrame &&
                        request.url == "about:blank" &&
                        !approvedNavigation.get()
                    return if (allowTrustedPage || allowInitialBlank) {
                        if (allowTrustedPage) approvedNavigation.set(true)
                        WebRequestInterceptResult.Allow
                    } else {
                        WebRequestInterceptResult.Reject
                    }
                }
            }
        }
        val navigator = rememberWebViewNavigator(requestInterceptor = requestInterceptor)
        val jsBridge = rememberWebViewJsBridge(navigator)
        val state = rememberWebViewState(
            url = pageUrl,
            settings = ::configureWebSettings,
        )

        DisposableEffect(jsBridge) {
            // Set to false on dispose. It is checked both before and after the hop into the
            // coroutine, so a late message does nothing.
            val alive = AtomicBoolean(true)
            val handler = object : IJsMessageHandler {
                override fun methodName(): String = "fleetMap"

                override fun handle(
                    message: JsMessage,
                    navigator: WebViewNavigator?,
                    callback: (String) -> Unit,
                ) {
                    if (!alive.get()) return
                    scope.launch {
                        if (!alive.get() || failureReported) return@launch
                        // A non-JSON message is still forwarded but never counts as ready.
                        val messageType = runCatching { JSONObject(message.params).optString("type") }.getOrNull()
                        if (messageType == "ready") readyGeneration += 1
                        currentOnMessage(message.params)
                    }
                    // The reply is sent at once, before the launched coroutine runs, and only when
                    // the page supplied a callback id. Errors from the callback are swallowed.
                    if (message.callbackId >= 0) {
                        runCatching { callback("{\"ok\":true}") }
                    }
                }
            }
            jsBridge.register(handler)
            onDispose {
                alive.set(false)
                jsBridge.unregister(handler)
            }
        }

        LaunchedEffect(readyGeneration, payload) {
            if (readyGeneration > 0 && !failureReported) {
                // The payload is embedded as a quoted JavaScript string and parsed in the page, so
                // it must be valid JSON text.
                val script = "window.RentaTecFleet.setState(JSON.parse(${JSONObject.quote(payload)}));"
                runCatching { navigator.evaluateJavaScript(script) }.onFailure { reportFailure() }
            }
        }

        // Each sequence number is sent at most once. If sequence 3 was sent and the page reloads,
        // the new readyGeneration does not resend it. Changing only commandName with the same
        // sequence does not send either.
        val lastCommandSequence = remember { mutableIntStateOf(0) }
        LaunchedEffect(readyGeneration, commandSequence, commandName) {
            if (readyGeneration > 0 && !failureReported && commandSequence > 0 && commandSequence != lastCommandSequence.intValue) {
                lastCommandSequence.intValue = commandSequence
                val script = "window.RentaTecFleet.command(${JSONObject.quote(commandName)});"
                runCatching { navigator.evaluateJavaScript(script) }.onFailure { reportFailure() }
            }
        }

        // Give up if the page never reports that it is ready.
        LaunchedEffect(readyGeneration) {
            // Keyed on readyGeneration, so the first ready message cancels the pending delay.
            // Later values skip the timer.
            if (readyGeneration == 0) {
                delay(20_000)
                reportFailure()
            }
        }

        // Only main-frame errors count, and code -3 is excluded. They are acted on once loading
        // reports Finished.
        val hasMainFrameError = state.errorsForCurrentRequest.any { it.isFromMainFrame && it.code != -3 }
        LaunchedEffect(state.loadingState, hasMainFrameError) {
            if (state.loadingState is LoadingState.Finished && hasMainFrameError) reportFailure()
        }

        // With back presses not captured, back handling stays with the host screen.
        WebView(
            state = state,
            modifier = modifier,
            captureBackPresses = false,
            navigator = navigator,
            webViewJsBridge = jsBridge,
        )
    }
}
