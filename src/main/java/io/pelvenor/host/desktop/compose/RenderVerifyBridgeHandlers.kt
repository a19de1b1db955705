/*
 * Holds factory functions for a CEF message router, load handler and request handler, so callers
 * create them when needed.
 */
package io.pelvenor.host.desktop.compose

import org.cef.browser.CefMessageRouter
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter

class RenderVerifyBridgeHandlers(
    val createMessageRouter: () -> CefMessageRouter,
    val createLoadHandler: () -> CefLoadHandlerAdapter,
    val createRequestHandler: () -> CefRequestHandlerAdapter,
)
