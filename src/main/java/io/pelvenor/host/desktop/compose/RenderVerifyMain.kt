/*
 * Starts the webview app in render-verify mode and builds the Chromium bridge for the page it
 * verifies. main takes the profile lock and parses the flags. It then hands runRenderVerify the
 * factories it needs: bridge handlers per origin, the two Chromium initializers, disposal and
 * client creation. createBridgeHandlers ties one NativeBridgeQueries to the message router, the
 * load handler and the request handler through a shared page reference. Both initializers report
 * their outcome through a callback rather than returning it.
 */
package io.pelvenor.host.desktop.compose

import dev.datlag.kcef.KCEF
import io.pelvenor.host.desktop.NativeDesktopState
import io.pelvenor.host.desktop.SharedDesktopPaths
import io.pelvenor.host.desktop.WindowsProfileLock
import io.pelvenor.host.desktop.buildInstallSnippet
import io.pelvenor.host.desktop.chromiumInstallDir
import io.pelvenor.host.desktop.isForeignOriginNavigation
import io.pelvenor.host.desktop.localBackendConfig
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.system.exitProcess
import org.cef.CefApp
import org.cef.CefSettings
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefMessageRouterHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest

/** The Chromium bundle release KCEF installs under the app folder. */
private const val KCEF_BUNDLE_RELEASE = "2024.04.20.4"

/**
 * The webview app's start: `--render-verify [--app desk|kiosk] [--printer-verification-token TOKEN]`
 * runs the packaged render verification of [runRenderVerify] for that app.
 */
fun main(args: Array<String>) {
    // Gives the argument after the flag, or null when the flag is missing or is the last argument.
    fun arg(flag: String) = args.indexOf(flag).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val app = arg("--app") ?: "desk"
    // The lock is taken before the mode is checked, so a second instance exits with 1 even when
    // its arguments are wrong; a missing --render-verify exits with 2.
    if (!WindowsProfileLock.acquire(app)) exitProcess(1)
    if ("--render-verify" !in args) {
        System.err.println("Usage: --render-verify [--app desk|kiosk] [--printer-verification-token TOKEN]")
        exitProcess(2)
    }
    val state = NativeDesktopState(app)
    // The app passed on for printer verification is the raw --app value, null when absent, while
    // the state uses the defaulted app.
    runRenderVerify(
        createBridgeHandlers = { origin -> createBridgeHandlers(origin, state) },
        jcefInit = ::initJbrCef,
        kcefInit = ::initKcef,
        cefDispose = { KCEF.disposeBlocking() },
        newJbrCefClientOrNull = { runCatching { CefApp.getInstance().createClient() }.getOrNull() },
        printerVerificationToken = arg("--printer-verification-token"),
        printerVerificationApp = arg("--app"),
    )
}

/**
 * The bridge of the page served from [origin]: the `__pelvenorNativeQuery` router answered by
 * [NativeBridgeQueries], the bridge script installed once a page has loaded, and navigation kept
 * on [origin].
 */
internal fun createBridgeHandlers(origin: String, state: NativeDesktopState): RenderVerifyBridgeHandlers {
    // All three handlers share this reference. dispatch does nothing until a query or a main-frame
    // load has set it, and afterwards runs JavaScript in the page last seen.
    var page: CefBrowser? = null
    val queries = NativeBridgeQueries(state, dispatch = { js -> page?.let { it.executeJavaScript(js, it.url, 0) } })
    return RenderVerifyBridgeHandlers(
        createMessageRouter = {
            CefMessageRouter.create(CefMessageRouter.CefMessageRouterConfig("__pelvenorNativeQuery", "__pelvenorNativeQueryCancel")).apply {
                addHandler(object : CefMessageRouterHandlerAdapter() {
                    override fun onQuery(
                        browser: CefBrowser,
                        frame: CefFrame,
                        queryId: Long,
                        request: String?,
                        persistent: Boolean,
                        callback: CefQueryCallback?,
                    ): Boolean {
                        page = browser
                        // A null request becomes empty and answers unknown-method. Every answer,
                        // including error reasons, is sent as success, and returning true marks
                        // the query as handled.
                        callback?.success(queries.handle(request.orEmpty()))
                        return true
                    }
                }, true)
            }
        },
        createLoadHandler = {
            object : CefLoadHandlerAdapter() {
                override fun onLoadEnd(browser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
                    // Only main-frame loads install the bridge script, so frames inside the page
                    // get none.
                    if (!frame.isMain) return
                    page = browser
                    // The file is read on every load, so a printer persisted earlier is handed to
                    // the page again; with no file, the literal null is passed.
                    val printer = File(SharedDesktopPaths.appDir, "${state.app}-printer.json").takeIf { it.isFile }?.readText()
                    val snippet = buildInstallSnippet(
                        localBackendConfig(origin),
                        printerCandidateJson = printer ?: "null",
                        deviceToken = state.token,
                    )
                    browser.executeJavaScript(snippet, frame.url, 0)
                }
            }
        },
        createRequestHandler = {
            object : CefRequestHandlerAdapter() {
                /**
                 * Returning true cancels the navigation, so only navigations that
                 * isForeignOriginNavigation flags for this origin are stopped.
                 */
                override fun onBeforeBrowse(
                    browser: CefBrowser,
                    frame: CefFrame,
                    request: CefRequest,
                    userGesture: Boolean,
                    isRedirect: Boolean,
                ): Boolean = isForeignOriginNavigation(request.url, origin)
            }
        },
    )
}

/** Starts KCEF with [args] from its bundle in the app folder; a failure to start is reported, never left pending. */
private suspend fun initKcef(args: List<String>, report: (KcefInitState) -> Unit) {
    try {
        KCEF.init(
            builder = {
                installDir(chromiumInstallDir(KCEF_BUNDLE_RELEASE))
                progress {
                    onDownloading { report(KcefInitState.Downloading(it)) }
                    onInitialized { report(KcefInitState.Ready) }
                }
                args(*args.toTypedArray())
            },
            onError = { report(KcefInitState.Failed(it?.message ?: "KCEF could not start Chromium")) },
            onRestartRequired = { report(KcefInitState.Failed("KCEF requires an application restart")) },
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it still propagates from the calling coroutine instead
        // of being reported as a failed start.
        throw e
    } catch (e: Throwable) {
        // Any other throwable is reported as Failed, with the class name used when it has no
        // message.
        report(KcefInitState.Failed(e.message ?: e.javaClass.name))
    }
}

/** Starts the JCEF that the JetBrains Runtime carries (macOS). */
private suspend fun initJbrCef(report: (KcefInitState) -> Unit) {
    report(
        runCatching {
            // Windowless rendering is turned on. Whether getInstance returns or throws, report
            // runs exactly once, with Ready or Failed.
            CefApp.getInstance(verifyCefArgs().toTypedArray(), CefSettings().apply { windowless_rendering_enabled = true })
            KcefInitState.Ready
        }.getOrElse { KcefInitState.Failed(it.message ?: "JCEF could not start") },
    )
}
