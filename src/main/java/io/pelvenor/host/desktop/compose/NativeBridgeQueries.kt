/*
 * Routes each bridge request, by its prefix or exact text, to a handler that returns the answer at
 * once. The bound printer is kept both in the printer field and in the app's printer file: persist
 * writes both and clearPrinter drops both. print reads the field, decodes the payload and hands
 * the transport work to a daemon thread. An atomic flag allows one job at a time, and the outcome
 * reaches the page later through dispatch.
 */
package io.pelvenor.host.desktop.compose

import io.pelvenor.host.desktop.CandidateCheckResult
import io.pelvenor.host.desktop.DesktopMdnsPrinterDiscovery
import io.pelvenor.host.desktop.DesktopTcpPrinter
import io.pelvenor.host.desktop.DesktopUsbPrinter
import io.pelvenor.host.desktop.DiscoveredCandidate
import io.pelvenor.host.desktop.NativeDesktopState
import io.pelvenor.host.desktop.PayloadCheckResult
import io.pelvenor.host.desktop.PrintResult
import io.pelvenor.host.desktop.SharedDesktopPaths
import io.pelvenor.host.desktop.buildDiscoveredDispatch
import io.pelvenor.host.desktop.buildPrintResultDispatch
import io.pelvenor.host.desktop.validateCandidate
import io.pelvenor.host.desktop.validatePayload
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Answers the queries the web app's bridge script sends over `__pelvenorNativeQuery`:
 * `persistPrinter:<json>`, `clearPrinter`, `tcpPrint:<jobId>:<base64>`, `startMdnsDiscovery`,
 * `stopMdnsDiscovery` and `setDeviceToken:<token>`. The immediate answer is the query's result
 * (`ok`, `queued`, or the validator's reason); printing and discovery report back to the page
 * through [dispatch], which runs JavaScript in it.
 */
class NativeBridgeQueries(
    private val state: NativeDesktopState,
    private val dispatch: (String) -> Unit,
    private val tcpPrinter: DesktopTcpPrinter = DesktopTcpPrinter(),
    private val discovery: DesktopMdnsPrinterDiscovery = DesktopMdnsPrinterDiscovery(),
) {
    /**
     * The path is computed on each access, so the file is named after the app in state, such as
     * desk-printer.json.
     */
    private val printerFile get() = File(SharedDesktopPaths.appDir, "${state.app}-printer.json")
    private val printing = AtomicBoolean(false)

    /** The bound printer, as persisted by the page; null when none. */
    @Volatile var printer: CandidateCheckResult.Ok? = null
        private set

    fun handle(request: String): String = when {
        request.startsWith("persistPrinter:") -> persist(request.removePrefix("persistPrinter:"))
        request == "clearPrinter" -> {
            printer = null
            printerFile.delete()
            "ok"
        }
        request.startsWith("tcpPrint:") -> print(request.removePrefix("tcpPrint:"))
        request == "startMdnsDiscovery" -> {
            // The callback is set before start and replaced on each start request, so every change
            // that discovery reports sends the full current snapshot to the page as JSON.
            discovery.onChanged = {
                dispatch(buildDiscoveredDispatch(Json.encodeToString(ListSerializer(DiscoveredCandidate.serializer()), discovery.snapshot())))
            }
            discovery.start()
            "ok"
        }
        request == "stopMdnsDiscovery" -> {
            discovery.stop()
            "ok"
        }
        request.startsWith("setDeviceToken:") -> {
            state.token = request.removePrefix("setDeviceToken:")
            "ok"
        }
        else -> "unknown-method"
    }

    private fun persist(json: String): String {
        // Text that is not JSON, or JSON that is not an object, answers invalid-json; a missing
        // field reaches the validator as an empty string.
        val candidate = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull() ?: return "invalid-json"
        fun field(name: String) = candidate[name]?.jsonPrimitive?.content.orEmpty()
        return when (val checked = validateCandidate(field("kind"), field("id"), field("label"))) {
            is CandidateCheckResult.Ok -> {
                SharedDesktopPaths.ensureAppDir()
                // The raw JSON is stored as received, not the checked values. The field is updated
                // only after the write, so a failed write leaves the previous printer in place.
                printerFile.writeText(json)
                printer = checked
                "ok"
            }
            CandidateCheckResult.InvalidKind -> "invalid-kind"
            CandidateCheckResult.InvalidId -> "invalid-id"
            CandidateCheckResult.InvalidHost -> "invalid-host"
            CandidateCheckResult.InvalidPort -> "invalid-port"
        }
    }

    private fun print(job: String): String {
        // For tcpPrint:j7:QUJD the job id is j7 and the payload is QUJD; with no colon, the whole
        // text is the job id and the payload is empty.
        val jobId = job.substringBefore(':')
        val bound = printer ?: return "no-printer"
        val bytes = when (val payload = validatePayload(job.substringAfter(':', ""))) {
            is PayloadCheckResult.Ok -> payload.decodedBytes
            else -> return "invalid-payload"
        }
        // The flag is checked after validation, so a rejected request never takes it; a second job
        // sent while one runs answers busy.
        if (!printing.compareAndSet(false, true)) return "busy"
        thread(isDaemon = true, name = "bridge-print") {
            val result = try {
                if (bound.kind == "tcp") {
                    tcpPrinter.write(bound.id.substringBefore(':'), bound.id.substringAfter(':').toInt(), bytes)
                } else {
                    DesktopUsbPrinter().write(bound.id, bytes, null)
                }
            } catch (e: Exception) {
                PrintResult(false, "transport-error")
            } finally {
                // The flag is released before the result is dispatched, so a new job can start
                // while the page is still being told about this one.
                printing.set(false)
            }
            dispatch(buildPrintResultDispatch(jobId, result.ok, result.reason, Instant.now().toString()))
        }
        return "queued"
    }
}
