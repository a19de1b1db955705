package io.pelvenor.host.desktop

import java.util.concurrent.TimeUnit

// Registers PelvenorHost in HKCU\Run via `reg.exe`.
class WindowsAutoStart : AutoStart {
  private val keyPath = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
  private val valueName = "PelvenorHost"

  override fun isInstalled(): Boolean {
    val result = runReg("query", keyPath, "/v", valueName)
    return result.success
  }

  override fun isInstallable(): Boolean = installedExecutable() != null

  override fun install(): Boolean {
    val exe = installedExecutable() ?: run {
      log.warn("Autostart install skipped: cannot detect installed PelvenorHost.exe.")
      return false
    }
    val command = quoteWindowsRunValue(exe.absolutePath)
    val result = runReg("add", keyPath, "/v", valueName, "/t", "REG_SZ", "/d", command, "/f")
    return result.success
  }

  override fun uninstall(): Boolean {
    if (!isInstalled()) return true
    val result = runReg("delete", keyPath, "/v", valueName, "/f")
    return result.success
  }

  private data class RegResult(val success: Boolean)

  private fun runReg(vararg args: String): RegResult {
    return try {
      val command = mutableListOf("reg.exe")
      command.addAll(args)
      val process = ProcessBuilder(command).redirectErrorStream(true).start()
      val timedOut = !process.waitFor(5, TimeUnit.SECONDS)
      if (timedOut) {
        process.destroyForcibly()
        log.warn("reg.exe ${args.first()} timed out after 5s")
        return RegResult(success = false)
      }
      RegResult(success = process.exitValue() == 0)
    } catch (ex: Exception) {
      log.warn("reg.exe ${args.firstOrNull() ?: "?"} failed: ${ex.message}")
      RegResult(success = false)
    }
  }
}
