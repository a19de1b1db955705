/*
 * Runs a one-shot render check that serves a bundled HTML fixture from a local FixtureServer and
 * loads it in a CEF browser inside a maximized Compose window. Screenshots are polled until the
 * frame shows enough distinct colors and the fixture has posted its report through a dedicated
 * message router. runRenderVerify wires this together, and VerifyBrowser picks either the macOS
 * off-screen path or the KCEF windowed path. Both paths end in the same onDone callback, which
 * runs evaluate to print a checklist, save a PNG and atomically write render-verify-result.json.
 * The report and the exit code cross threads through atomics, and the exit code starts at 1, so
 * any path that does not reach a passing evaluation exits with failure.
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package io.pelvenor.host.desktop.compose

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import dev.datlag.kcef.KCEF

import io.pelvenor.host.desktop.AppShutdown
import io.pelvenor.host.desktop.DesktopUsbPrinterDiscovery
import io.pelvenor.host.desktop.SharedDesktopPaths
import io.pelvenor.host.desktop.WindowsPackage
import io.pelvenor.host.desktop.validatePrinterVerification

import java.awt.BorderLayout
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import javax.imageio.ImageIO
import javax.swing.JPanel

import kotlin.system.exitProcess

import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.browser.CefRendering
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandlerAdapter
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Packaged render-verification mode.
 *
 * Serves a local fixture page, renders it in CEF, and checks that it painted and reported its
 * capabilities over the verify bridge. The process exit code is 0 only if every check passed.
 */
private val log: Logger = LoggerFactory.getLogger("io.pelvenor.host.desktop.compose.RenderVerify")

/**
 * Upper bound for each polling loop below; when it lapses, onDone still runs with the last frame
 * and color count seen, so a timeout ends in a failed evaluation rather than a hang.
 */
private const val RENDER_DEADLINE_MS = 45_000L

private const val REPORT_DIVIDER = "──────────────────────────────────────────────"

/**
 * The engine steps arrive as function parameters and are only ordered here, and the printer checks
 * run only when printerVerificationToken is non-null. Every path ends in exitProcess, either at
 * the end of the try or through failFast.
 */
fun runRenderVerify(
    createBridgeHandlers: (String) -> RenderVerifyBridgeHandlers,
    jcefInit: suspend ((KcefInitState) -> Unit) -> Unit,
    kcefInit: suspend (List<String>, (KcefInitState) -> Unit) -> Unit,
    cefDispose: () -> Unit,
    newJbrCefClientOrNull: () -> CefClient?,
    printerVerificationToken: String? = null,
    printerVerificationApp: String? = null,
) {
    // The app directory is prepared before anything below writes the screenshot, result file or
    // Chromium log into it.
    SharedDesktopPaths.ensureAppDir()
    // Diagnostics first, before the printer preflight can failFast below.
    startPackagedVerifyDiagnostics()

    // Any throwable escaping setup or the window loop lands in the catch, including the one
    // rethrown by getOrThrow in the printer check, and is turned into a fail-fast exit.
    try {
        // A present-but-invalid printer verification token fails the run before anything is served.
        val printerAddress =
            printerVerificationToken?.let { token ->
                runCatching { validatePrinterVerification(token, printerVerificationApp) }
                    .onFailure { e -> failFast("printer verification ownership: ${e.message}") }
                    .getOrThrow()
            }

        // object {}.javaClass only supplies a class for classpath lookup; a missing resource
        // yields null, and failFast returning Nothing lets the elvis branch type-check as String.
        val html = object {}.javaClass.getResourceAsStream("/render-verify-fixture.html")
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            ?: failFast("render-verify-fixture.html not on classpath")

        // Enumeration runs only after a printer address was validated. Null here makes evaluate
        // skip the printer rows, while any count, zero included, is reported as enumeration having
        // passed.
        val usbPrinterCount = printerAddress?.let {
            DesktopUsbPrinterDiscovery.usbPrinters(true).size
        }

        val server = FixtureServer(html)
        val verifierQuery = printerAddress?.let { "?verifyPrinters=1&printerAddress=$it" }.orEmpty()
        val url = "http://127.0.0.1:${server.port}/$verifierQuery"
        // The origin carries no path or query and is what the bridge handlers are built for.
        val bridgeOrigin = "http://127.0.0.1:${server.port}"
        log.info("[verify] serving fixture at {}", url)

        val bridgeHandlers = createBridgeHandlers(bridgeOrigin)

        // Set by the verify router's onQuery and read by the polling loops and evaluate, so it
        // needs an atomic reference.
        val reportRef = AtomicReference<String?>(null)
        // Fail unless evaluation explicitly passes.
        val exitCode = AtomicInteger(1)
        // Window exceptions go to the verify-specific handler factory.
        application(exitProcessOnExit = false) {
            val windowState = rememberWindowState(placement = WindowPlacement.Maximized)
            // The state starts as Initializing, and CefInitialization, which is handed this state,
            // runs once in an effect keyed on Unit.
            val kcefState = remember { mutableStateOf<KcefInitState>(KcefInitState.Initializing) }
            LaunchedEffect(Unit, CefInitialization(jcefInit, kcefInit, kcefState))

            CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides verifyWindowExceptionHandlerFactory) {
            Window(
                onCloseRequest = { AppShutdown.begun.set(true); exitApplication() },
                state = windowState,
                title = "Pelvenor Render Verify",
                alwaysOnTop = true,
            ) {
                // Downloading only logs progress, and Failed records exit code 1 and leaves the
                // application. Every other state draws nothing here.
                when (val s = kcefState.value) {
                    is KcefInitState.Downloading ->
                        log.info("[verify] downloading Chromium {}%", s.percent.toInt())
                    is KcefInitState.Failed -> {
                        System.err.println("[verify] FAIL: CEF init failed: ${s.message}")
                        publishVerifyFailure("CEF init failed: ${s.message}")
                        exitCode.set(1)
                        AppShutdown.begun.set(true)
                        exitApplication()
                    }
                    else -> {}
                }

                // The browser is composed only after initialization reports Ready, so no CEF
                // client is requested earlier.
                if (kcefState.value == KcefInitState.Ready) {
                    // Each browser path calls this once after its poll loop. It turns evaluate's
                    // verdict into the exit code before leaving the application, and the macOS
                    // path always passes a null capture error.
                    val onDone: (Int, BufferedImage?, String?) -> Unit = { colorCount, shot, captureError ->
                        val result = shot
                        exitCode.set(
                            if (evaluate(reportRef.get(), colorCount, result, usbPrinterCount, captureError)) 0 else 1
                        )
                        AppShutdown.begun.set(true)
                        exitApplication()
                    }
                    VerifyBrowser(
                        bridgeHandlers = bridgeHandlers,
                        url = url,
                        reportRef = reportRef,
                        newJbrCefClientOrNull = newJbrCefClientOrNull,
                        onDone = onDone,
                    )
                }
            }
            }
        }
        // Each cleanup step is wrapped in runCatching, so a failing close or dispose cannot skip
        // the exit below.
        AppShutdown.begun.set(true)
        runCatching { server.close() }
        runCatching { cefDispose() }
        // A failed run that never wrote its result file still publishes a failure.
        if (exitCode.get() != 0 && !File(SharedDesktopPaths.appDir, "render-verify-result.json").isFile) {
            publishVerifyFailure("Render verification exited before publishing its result")
        }
        // The exit code is 0 only if onDone ran and evaluate returned true.
        exitProcess(exitCode.get())
    } catch (failure: Throwable) {
        failure.printStackTrace()
        // A throwable with no message is reported by its class name instead.
        failFast(failure.message ?: failure.javaClass.name)
    }
}

/**
 * Hosts the fixture in CEF (a JBR off-screen browser on macOS, KCEF elsewhere) with the product
 * bridge handlers plus the verify router that collects the fixture's report.
 */
@Composable
private fun VerifyBrowser(
    bridgeHandlers: RenderVerifyBridgeHandlers,
    url: String,
    reportRef: AtomicReference<String?>,
    newJbrCefClientOrNull: () -> CefClient?,
    onDone: (Int, BufferedImage?, String?) -> Unit,
) {
    // remember keeps these instances stable across recompositions, so the objects registered with
    // the client are the same ones that stay in use.
    val messageRouter = remember { bridgeHandlers.createMessageRouter() }
    val loadHandler = remember { bridgeHandlers.createLoadHandler() }
    val requestHandler = remember { bridgeHandlers.createRequestHandler() }
    val verifyRouter = remember { createVerifyRouter(reportRef) }
    val browserState = remember { mutableStateOf<CefBrowser?>(null) }
    val ctx = VerifyBrowserContext(url, reportRef, onDone, messageRouter, loadHandler, requestHandler, verifyRouter)

    if (isMacOs()) MacOsVerifyBrowser(ctx, browserState, newJbrCefClientOrNull) else KcefVerifyBrowser(ctx, browserState)
}

@Composable
private fun MacOsVerifyBrowser(
    ctx: VerifyBrowserContext,
    browserState: MutableState<CefBrowser?>,
    newJbrCefClientOrNull: () -> CefClient?,
) {
    // A null client means the effect below never creates a browser, but the polling loop still
    // runs until its deadline and then calls onDone.
    val jbrClient = remember { newJbrCefClientOrNull() }
    val osrPanel = remember { JbrOsrPanel() }

    // The off-screen panel is wrapped in a BorderLayout JPanel so it fills the Compose area.
    SwingPanel(
        modifier = Modifier.fillMaxSize(),
        factory = { JPanel(BorderLayout()).apply { add(osrPanel, BorderLayout.CENTER) } },
    )

    LaunchedEffect(jbrClient) {
        // The null check on browserState stops a second browser from being created if the effect
        // runs again.
        if (jbrClient != null && browserState.value == null) {
            // Routers and handlers are registered before createBrowser, so the first page load
            // already reaches them.
            jbrClient.addMessageRouter(ctx.messageRouter)
            jbrClient.addMessageRouter(ctx.verifyRouter)
            jbrClient.addLoadHandler(ctx.loadHandler)
            jbrClient.addRequestHandler(ctx.requestHandler)
            val browser = jbrClient.createBrowser(ctx.url, osrPanel.asRendering(), false)
            osrPanel.attachBrowser(browser)
            browser.createImmediately()
            browser.setWindowVisibility(true)
            browserState.value = browser
        }
    }

    // The loop polls every 500 ms, so the 45 000 ms deadline allows about 90 polls. It stops early
    // only when the frame has at least MIN_DISTINCT_COLORS and a report has arrived, and a missing
    // frame counts as 0 colors.
    LaunchedEffect(Unit) {
        val deadline = System.currentTimeMillis() + RENDER_DEADLINE_MS
        var lastShot: BufferedImage? = null
        var colors = 0
        while (System.currentTimeMillis() < deadline) {
            delay(500)
            lastShot = osrPanel.lastFrame()
            colors = lastShot?.let { distinctColors(it) } ?: 0
            if (colors >= MIN_DISTINCT_COLORS && ctx.reportRef.get() != null) break
        }
        ctx.onDone(colors, lastShot, null)
    }
}

@Composable
private fun KcefVerifyBrowser(ctx: VerifyBrowserContext, browserState: MutableState<CefBrowser?>) {
    // KCEF's blocking factory returns null when no client can be made, and in that case no browser
    // and no capture loop are ever composed here.
    val kcefClient = remember { KCEF.newClientOrNullBlocking() }

    LaunchedEffect(kcefClient) {
        if (kcefClient != null && browserState.value == null) {
            kcefClient.addMessageRouter(ctx.messageRouter)
            kcefClient.addMessageRouter(ctx.verifyRouter)
            kcefClient.addLoadHandler(ctx.loadHandler)
            kcefClient.addRequestHandler(ctx.requestHandler)
            browserState.value = kcefClient.createBrowser(ctx.url, CefRendering.DEFAULT, false)
        }
    }

    // The capture loop and the Swing host exist only once a browser is created, and keying the
    // effect on the browser restarts the loop if a different browser instance appears.
    browserState.value?.let { browser ->
        LaunchedEffect(browser) {
            val deadline = System.currentTimeMillis() + RENDER_DEADLINE_MS
            var shot: BufferedImage? = null
            var colors = 0
            var captureError: String? = null
            while (System.currentTimeMillis() < deadline) {
                delay(500)
                // A failure is logged only when its message changes, not on every poll.
                shot =
                    try {
                        // A successful capture clears the previous error, so onDone receives null
                        // once any frame is captured.
                        captureWindowedBrowser(browser.uiComponent).also { captureError = null }
                    } catch (e: Exception) {
                        val newError = "${e.javaClass.name}: ${e.message}"
                        // Example: the same exception thrown on every 500 ms poll is logged once,
                        // and it is logged again only when its class or message changes.
                        if (captureError != newError) log.error("[verify] window capture failed", e)
                        captureError = newError
                        null
                    }
                // A failed capture gives a null shot and 0 colors, and the loop keeps polling
                // until the deadline.
                colors = shot?.let { distinctColors(it) } ?: 0
                if (colors >= MIN_DISTINCT_COLORS && ctx.reportRef.get() != null) break
            }
            ctx.onDone(colors, shot, captureError)
        }
        // The browser's own Swing component is hosted directly, and this is the component
        // captureWindowedBrowser reads from.
        SwingPanel(
            modifier = Modifier.fillMaxSize(),
            factory = { JPanel(BorderLayout()).apply { add(browser.uiComponent, BorderLayout.CENTER) } },
        )
    }
}

/**
 * Prints the failure, passes the message to publishVerifyFailure and exits 1. The Nothing return
 * type lets callers use it inside expressions and elvis branches.
 */
private fun failFast(message: String): Nothing {
    System.err.println("[verify] FAIL: $message")
    publishVerifyFailure(message)
    exitProcess(1)
}

private val verifyJson =
    Json {
        ignoreUnknownKeys = true
    }

/**
 * One threshold serves both poll loops and evaluate's painted check, so a frame with 7 distinct
 * colors counts as unpainted.
 */
private const val MIN_DISTINCT_COLORS = 8

/**
 * CEF arguments for verification: PELVENOR_CEF_ARGS when set, otherwise `--no-sandbox --disable-gpu`
 * on Linux and none elsewhere. Packaged builds also log Chromium output into the app directory.
 */
internal fun verifyCefArgs(): List<String> {
    // Example: PELVENOR_CEF_ARGS=" --a  --b " is trimmed and split on whitespace into [--a, --b].
    // A blank value falls through to the OS default.
    val defaults =
        System.getenv("PELVENOR_CEF_ARGS")?.trim()?.takeIf { it.isNotEmpty() }?.split(Regex("\\s+"))
            ?: if (System.getProperty("os.name").orEmpty().contains("linux", ignoreCase = true)) {
                listOf("--no-sandbox", "--disable-gpu")
            } else {
                emptyList()
            }
    val packagedDiagnostics =
        if (WindowsPackage.isPackaged()) {
            // These flags are appended to whatever defaults were chosen, including flags taken
            // from the environment variable.
            listOf("--enable-logging", "--log-file=${File(SharedDesktopPaths.appDir, "render-verify-chromium.log").absolutePath}")
        } else {
            emptyList()
        }
    return defaults + packagedDiagnostics
}

/** Collects the report JSON the fixture posts over the verify message router. */
private fun createVerifyRouter(reportRef: AtomicReference<String?>): CefMessageRouter {
    // The two names are the JavaScript query and cancel functions the fixture calls. They differ
    // from the product bridge router's functions, so the report does not reach the product
    // handlers.
    val router = CefMessageRouter.create(CefMessageRouter.CefMessageRouterConfig("__pelvenorVerify", "__pelvenorVerifyCancel"))
    router.addHandler(
        object : CefMessageRouterHandlerAdapter() {
            override fun onQuery(
                browser: CefBrowser,
                frame: CefFrame,
                queryId: Long,
                request: String?,
                persistent: Boolean,
                callback: CefQueryCallback?,
            ): Boolean {
                // A null request keeps any earlier report, and a later query replaces it. Every
                // query is answered "ok" and returning true marks it as handled.
                if (request != null) reportRef.set(request)
                callback?.success("ok")
                return true
            }
        },
        true,
    )
    return router
}

/**
 * Prints the checklist, saves the screenshot and writes the result file, returning true only when
 * every required check passed. With a null report or an unparseable one it returns before writing
 * the result file, so runRenderVerify then publishes a failure itself.
 */
internal fun evaluate(
    json: String?,
    distinctColors: Int,
    screenshot: BufferedImage?,
    usbPrinterCount: Int?,
    captureError: String?,
): Boolean {
    val pngFile = File(SharedDesktopPaths.appDir, "render-verify.png")
    // False when there is no screenshot or the write fails. The check inside is the
    // standard-library check, chosen by its argument types, and it turns ImageIO.write returning
    // false into a failure.
    val pngSaved =
        screenshot?.let {
            runCatching {
                check(ImageIO.write(it, "png", pngFile)) { "No PNG writer available for render verification" }
            }.onSuccess { log.info("[verify] screenshot -> {}", pngFile) }
                .onFailure { log.error("[verify] cannot save screenshot", it) }
                .isSuccess
        } ?: false
    val painted = distinctColors >= MIN_DISTINCT_COLORS

    println(REPORT_DIVIDER)
    println("Pelvenor desktop render verification (#1827)")
    println(REPORT_DIVIDER)
    println(check("painted (distinct colors=$distinctColors)", painted))

    if (json == null) {
        println(check("capability report received", false))
        println("RESULT: FAIL (fixture never reported — render or bridge router broken)")
        return false
    }
    // A report that is not valid JSON, or not a JSON object, makes getOrElse return false from
    // evaluate itself.
    val report = runCatching { verifyJson.parseToJsonElement(json).jsonObject }
        .getOrElse {
            println(check("capability report parseable", false))
            println("RESULT: FAIL (unparseable report: $json)")
            return false
        }

    // A missing key, a JSON null, or any text other than exactly true or false gives false; for
    // example, "True" is rejected by the strict parse.
    fun reportFlag(key: String) = report[key]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
    val branding = reportFlag("branding")
    val fonts = reportFlag("fonts")
    val i18n = reportFlag("i18n")
    val websocket = reportFlag("websocket")
    val indexeddb = reportFlag("indexeddb")
    val bridge = reportFlag("bridge")
    // The printer verdict is nested under printer.passed and falls back to false in the same way
    // as the flags above.
    val printer = report["printer"]?.jsonObject?.get("passed")?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false

    println(check("branding CSS custom properties", branding))
    println(check("Google-font injection + FontFaceSet", fonts))
    println(check("12-locale i18n + live switch", i18n))
    println(check("WebSocket transport (org:* live-sync)", websocket))
    println(check("IndexedDB offline branding cache", indexeddb))
    println(check("window.pelvenorNative bridge injected", bridge))
    // These rows appear only when enumeration ran, and the enumeration row is always marked
    // passing because reaching here means usbPrinters returned.
    usbPrinterCount?.let {
        println(check("USB native initialization and enumeration (${it} printer candidates)", true))
        println(check("native bridge printer result", printer))
    }

    // A run needs a saved screenshot as well as every capability flag, and the printer result
    // counts only when enumeration ran.
    val pass = pngSaved && painted && branding && fonts && i18n && websocket && indexeddb && bridge &&
        (usbPrinterCount == null || printer)
    val resultFile = File(SharedDesktopPaths.appDir, "render-verify-result.json")
    val stagedResult = File(SharedDesktopPaths.appDir, "render-verify-result.json.tmp")
    // Written to a temporary file and moved into place atomically, so readers never see a partial result.
    stagedResult.writeText(
        buildJsonObject {
            put("passed", pass)
            put("screenshotSaved", pngSaved)
            put("captureError", captureError)
            put("screenshotSha256", if (pngSaved) {
                // The hash covers the PNG bytes as written to disk, in lowercase hex from
                // HexFormat.of().
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pngFile.readBytes()))
            } else {
                null
            })
            put("packaged", WindowsPackage.isPackaged())
            put("processId", ProcessHandle.current().pid())
            put("distinctColors", distinctColors)
            put("capabilities", report)
            put("usbEnumerationPassed", usbPrinterCount != null)
            put("usbPrinterCount", usbPrinterCount)
            put("javaHome", System.getProperty("java.home"))
            put("resources", System.getProperty("compose.application.resources.dir"))
        }.toString(),
    )
    // REPLACE_EXISTING lets a result left by a previous run be overwritten by this move.
    Files.move(
        stagedResult.toPath(),
        resultFile.toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING,
    )
    println(REPORT_DIVIDER)
    println("RESULT: ${if (pass) "PASS — SPA renders fully through KCEF" else "FAIL"}")
    println(REPORT_DIVIDER)
    return pass
}

/**
 * Formats one checklist row, marking it ✓ when ok and ✗ otherwise.
 */
private fun check(
    label: String,
    ok: Boolean,
) = "  [${if (ok) "✓" else "✗"}] $label"
