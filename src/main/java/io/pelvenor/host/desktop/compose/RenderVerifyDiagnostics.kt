/*
 * Handles failures for render verification. A window exception handler prints the error, writes a
 * failure result and exits, unless isBenignSkiaShutdown accepts the exception. Packaged builds
 * send stdout and stderr to a console log in the shared app directory. Failure results go to a
 * temporary file, which is then moved over the final JSON.
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package io.pelvenor.host.desktop.compose

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import io.pelvenor.host.desktop.SharedDesktopPaths
import io.pelvenor.host.desktop.WindowsPackage
import io.pelvenor.host.desktop.isBenignSkiaShutdown
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.system.exitProcess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal val verifyWindowExceptionHandlerFactory = WindowExceptionHandlerFactory {
    WindowExceptionHandler { exception ->
        if (!isBenignSkiaShutdown(exception)) {
            exception.printStackTrace()
            publishVerifyFailure(exception.message ?: exception.javaClass.name)
            // Exit code 1 follows the report, so the result file is already in place when the
            // process ends.
            exitProcess(1)
        }
    }
}

internal fun startPackagedVerifyDiagnostics() {
    if (!WindowsPackage.isPackaged()) return
    // Autoflush pushes each line to disk at once, so output survives exitProcess. The log is
    // overwritten on each start.
    val output = PrintStream(
        FileOutputStream(File(SharedDesktopPaths.appDir, "render-verify-console.log")),
        true,
        Charsets.UTF_8,
    )
    System.setOut(output)
    System.setErr(output)
}

internal fun publishVerifyFailure(reason: String) {
    // Any error here is caught and only printed, so reporting cannot throw from inside the
    // exception handler.
    runCatching {
        val temporary = File(SharedDesktopPaths.appDir, "render-verify-result.json.tmp")
        temporary.writeText(buildJsonObject {
            put("passed", false)
            put("error", reason)
            put("processId", ProcessHandle.current().pid())
            put("packaged", WindowsPackage.isPackaged())
            put("screenshotSaved", false)
            put("resources", System.getProperty("compose.application.resources.dir"))
        }.toString())
        // An atomic move means a reader sees either the old result or the complete new one, never
        // a half-written file.
        Files.move(
            temporary.toPath(),
            File(SharedDesktopPaths.appDir, "render-verify-result.json").toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }.onFailure { System.err.println("[verify] Cannot preserve failure report: ${it.message}") }
}
