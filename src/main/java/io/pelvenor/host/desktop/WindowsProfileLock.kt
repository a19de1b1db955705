/*
 * Keeps one process per Windows profile: acquire prepares the app directory and packaged
 * networking, then leases a lock file named for the profile, and holds reports whether this JVM
 * owns that lease. Off Windows, acquire returns true without locking; any failure is logged, shown
 * in an error dialog and returns false.
 */
package io.pelvenor.host.desktop

import javax.swing.JOptionPane
import org.slf4j.LoggerFactory

object WindowsProfileLock {
  /**
   * Set together only on success and never cleared here, so a second acquire fails the check.
   */
  private var lease: ProfileLease? = null
  private var leaseProfile: String? = null

  /** True iff this JVM holds the lock for this profile. */
  fun holds(profile: String): Boolean = lease != null && leaseProfile == profile

  fun acquire(profile: String): Boolean {
    val os = System.getProperty("os.name").orEmpty()
    if (!os.contains("windows", ignoreCase = true)) return true
    return runCatching {
      check(lease == null) { "Profile lock already acquired in this JVM" }
      if (!SharedDesktopPaths.appDir.isDirectory && !SharedDesktopPaths.appDir.mkdirs()) {
        error("Cannot create user data directory ${SharedDesktopPaths.appDir}")
      }
      WindowsPackage.configureNetworking()
      require(profile in setOf("host", "browser", "display"))
      val file = SharedDesktopPaths.appDir.toPath().resolve("$profile-profile.lock")
      // A null lease means another process holds the file; the dedicated exception selects the
      // in-use dialog title.
      lease = ProfileLease.acquire(file) ?: throw ProfileInUseException(
        "Close the other Pelvenor process using this $profile profile before opening this app.",
      )
      leaseProfile = profile
    }.fold(onSuccess = { true }) {
      LoggerFactory.getLogger(WindowsProfileLock::class.java).error("Cannot acquire Pelvenor profile", it)
      JOptionPane.showMessageDialog(
        null,
        it.message,
        if (it is ProfileInUseException) "Pelvenor profile in use" else "Pelvenor startup failed",
        JOptionPane.ERROR_MESSAGE,
      )
      false
    }
  }
}
