package io.pelvenor.host.desktop

import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object WindowsPackage {
  /**
   * Computed once, on first use; non-Windows systems never load kernel32.
   */
  private val packaged: Boolean by lazy {
    val os = System.getProperty("os.name").orEmpty()
    if (!os.contains("windows", ignoreCase = true)) {
      false
    } else {
      val kernel = Native.load("kernel32", PackageKernel32::class.java)
      // Any result other than the two known ones fails instead of guessing.
      packageIdentityPresent(kernel.GetCurrentPackageFullName(IntByReference(), null))
    }
  }

  private val log: Logger = LoggerFactory.getLogger(WindowsPackage::class.java)

  /** True when this process runs from an installed Windows package (MSIX); always false elsewhere. */
  fun isPackaged(): Boolean = packaged

  /**
   * Does nothing unless packaged; if the socket directory can't be created, it throws.
   */
  fun configureNetworking() {
    if (!packaged) return
    val sockets = File(SharedDesktopPaths.appDir, "sockets")
    if (!sockets.isDirectory && !sockets.mkdirs()) error("Cannot create packaged socket directory $sockets")
    System.setProperty("jdk.net.unixdomain.tmpdir", sockets.absolutePath)
  }

  private fun helper(): File {
    check(packaged) { "Windows package identity is required" }
    val resources = checkNotNull(System.getProperty("compose.application.resources.dir")) {
      "Missing compose.application.resources.dir in Windows package"
    }
    val file = File(resources, "PelvenorPackage.exe")
    check(file.isFile) { "Missing packaged Windows helper: $file" }
    return file
  }

  /**
   * Any failure, such as an unknown command, a missing helper, a timeout or an exit code outside
   * 0..4, is logged and yields null.
   */
  fun startup(command: String): Int? = runCatching {
    require(command in setOf("state", "enable", "disable"))
    val process = ProcessBuilder(helper().absolutePath, command)
      .redirectOutput(ProcessBuilder.Redirect.DISCARD)
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .start()
    // The check message is built only on timeout, so the helper is killed only then.
    check(process.waitFor(10, TimeUnit.SECONDS)) {
      process.destroyForcibly()
      "Windows StartupTask timed out"
    }
    val code = process.exitValue()
    check(code in 0..4) { "Windows StartupTask failed ($code)" }
    code
  }.onFailure { log.warn("Windows package startup $command failed", it) }
    .getOrNull()

  @Throws(IOException::class)
  fun scheduleRelaunch() {
    // Passes this process id to the helper; throws when not packaged or when the helper can't
    // start.
    ProcessBuilder(helper().absolutePath, "relaunch", ProcessHandle.current().pid().toString())
      .redirectOutput(ProcessBuilder.Redirect.DISCARD)
      .redirectError(ProcessBuilder.Redirect.DISCARD)
      .start()
  }
}

/**
 * Decides from the GetCurrentPackageFullName result whether this Windows build
 * runs with package identity. Any result other than the two known ones throws.
 */
internal fun packageIdentityPresent(result: Int): Boolean = when (result) {
  122 -> true // ERROR_INSUFFICIENT_BUFFER: the identity exists
  15700 -> false // APPMODEL_ERROR_NO_PACKAGE: no package identity
  else -> error("GetCurrentPackageFullName failed ($result); refusing an unknown update channel")
}
