/*
 * Groups a URL, an atomically shared nullable report string, a completion callback and the CEF
 * message routers, load handler and request handler into one immutable value.
 */
package io.pelvenor.host.desktop.compose

import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicReference

import org.cef.browser.CefMessageRouter
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter

/**
 * copy() keeps the same reportRef object, so a copy and its original read and write one shared
 * report.
 */
data class VerifyBrowserContext(
    val url: String,
    val reportRef: AtomicReference<String?>,
    val onDone: (Int, BufferedImage?, String?) -> Unit,
    val messageRouter: CefMessageRouter,
    val loadHandler: CefLoadHandlerAdapter,
    val requestHandler: CefRequestHandlerAdapter,
    val verifyRouter: CefMessageRouter,
)
