/*
 * Finds or installs the Chromium runtime for a release. Unpackaged runs use a per-release
 * directory under the app directory. Packaged Windows runs copy the "chromium" folder from the
 * Compose resources directory into a per-profile, per-release directory. An install is reused only
 * when its install.lock holds the release and every required file is present; otherwise the
 * payload is staged, checked, stamped and moved into place. The packaged path must pass
 * WindowsProfileLock.holds(profile) before it installs anything.
 */
package io.pelvenor.host.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

const val DESKTOP_CHROMIUM_RELEASE = "jbr-release-25.0.3b329.124"

fun chromiumInstallDir(
    release: String,
    profile: String = "browser",
): File =
    if (!WindowsPackage.isPackaged()) {
        File(SharedDesktopPaths.appDir, "kcef-bundle-$release")
    } else {
        // Throws IllegalStateException when the resources-dir system property is unset.
        val source = File(checkNotNull(System.getProperty("compose.application.resources.dir")), "chromium")
        require(profile in setOf("browser", "display"))
        val destination = File(SharedDesktopPaths.appDir, "store-kcef-$profile-$release")
        check(WindowsProfileLock.holds(profile)) { "Packaged Chromium requires its profile lease" }
        installPackagedChromium(
            source = source,
            destination = destination,
            release = release,
            profile = profile,
        )
    }

private val requiredChromiumFiles = listOf(
    "libcef.dll",
    "jcef.dll",
    "jcef_helper.exe",
    "icudtl.dat",
    "locales/en-US.pak",
    "libEGL.dll",
    "libGLESv2.dll",
    "vk_swiftshader.dll",
)

fun installPackagedChromium(
    source: File,
    destination: File,
    release: String,
    profile: String = "browser",
): File {
    // The profile becomes part of directory names, so only these two values are accepted. The
    // staging prefix "store-chromium-" differs from the installed "store-kcef-" names, so the
    // cleanup below never deletes a finished install.
    require(profile in setOf("browser", "display"))
    // Remove staging directories left behind by an interrupted install.
    destination.parentFile.listFiles().orEmpty()
        .filter { it.isDirectory && it.name.startsWith("store-chromium-$profile-") }
        .forEach { check(it.deleteRecursively()) { "Cannot remove interrupted Chromium staging $it" } }
    // A source whose release stamp does not match fails here, before the destination is touched.
    check(File(source, "pelvenor-release").readText().trim() == release) { "Packaged Chromium release mismatch" }
    val marker = File(destination, "install.lock")
    // Fast path: the install is reused only if its stamp matches and no required file is missing.
    if (marker.isFile && marker.readText() == release &&
        requiredChromiumFiles.all { File(destination, it).isFile }) {
        return destination
    }
    val staging = Files.createTempDirectory(destination.parentFile.toPath(), "store-chromium-$profile-").toFile()
    return try {
        check(source.copyRecursively(staging, overwrite = true)) { "Cannot copy packaged Chromium" }
        requiredChromiumFiles.forEach { check(File(staging, it).isFile) { "Missing packaged Chromium resource $it" } }
        // The stamp is written only after every required file is confirmed, so a stamped directory
        // is a complete one.
        File(staging, "install.lock").writeText(release)
        // A leftover destination is deleted first, because the move below gives no replace option
        // and cannot overwrite an existing target.
        if (destination.exists()) check(destination.deleteRecursively()) { "Cannot replace incomplete Chromium payload" }
        Files.move(staging.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE)
        destination
    } finally {
        // After a successful move the staging path is gone, so this only clears a failed copy.
        staging.deleteRecursively()
    }
}
