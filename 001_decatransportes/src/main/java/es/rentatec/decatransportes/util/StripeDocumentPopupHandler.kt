/*
 * Intercepts popup requests in an embedded Chromium browser. When a Stripe page opens an invoice
 * or receipt link, the handler loads that link in the same browser instead of opening a window.
 * The load runs later through the dispatch function.
 */
package es.rentatec.decatransportes.util

import java.awt.EventQueue
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLifeSpanHandlerAdapter

/**
 * By default, work goes to the AWT event queue and navigation calls loadURL. Diagnostics are
 * ignored unless a function is supplied.
 */
internal class StripeDocumentPopupHandler(
    private val dispatch: (() -> Unit) -> Unit = { EventQueue.invokeLater(it) },
    private val navigate: (CefBrowser, String) -> Unit = { browser, url -> browser.loadURL(url) },
    private val diagnostic: (String) -> Unit = {}
) : CefLifeSpanHandlerAdapter() {
    override fun onBeforePopup(
        browser: CefBrowser?,
        frame: CefFrame?,
        targetUrl: String?,
        targetFrameName: String?
    ): Boolean {
        // Returning false leaves the popup to the browser's normal handling.
        if (browser == null || !isStripeDocumentPopup(browser.url, targetUrl)) return false
        val destination = targetUrl ?: return false
        return try {
            dispatch {
                try {
                    navigate(browser, destination)
                    diagnostic("stripe_document_popup_redirected")
                } catch (_: Exception) {
                    diagnostic("stripe_document_popup_navigation_failed")
                }
            }
            // Returning true cancels the popup before navigation has run, so a navigation failure
            // is reported only through diagnostic.
            true
        } catch (_: Exception) {
            diagnostic("stripe_document_popup_dispatch_failed")
            false
        }
    }
}
