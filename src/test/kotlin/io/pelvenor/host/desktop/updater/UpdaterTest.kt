package io.pelvenor.host.desktop.updater

import io.pelvenor.stubs.UpdateServerStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class UpdaterTest {
    private val dir = Files.createTempDirectory("updater").toFile()
    private val server = UpdateServerStandIn(dataDir = dir.resolve("server")).apply {
        trustInThisJvm()
        publish("9.9.9", "pelvenor-host_9.9.9_amd64.deb", "installer 9.9.9".toByteArray())
    }
    private val config = UpdaterConfig(
        manifestUrl = server.manifestUrl,
        tagPrefix = "host-v",
        downloadUrlPrefix = "${server.origin}/host/v",
        sumsUrlBase = "${server.origin}/host/v",
        releasePageUrl = "${server.origin}/host/changelog",
        userAgent = "pelvenor-host/1.8.0",
        gpgKeyResourcePath = UpdateServerStandIn.PUBLIC_KEY_RESOURCE,
        expectedKeyFingerprint = UpdateServerStandIn.FINGERPRINT,
        aptListPath = dir.resolve("apt.list").path,
        rpmRepoPath = dir.resolve("yum.repo").path,
        winAppcastUrl = "${server.origin}/host/windows/appcast.xml",
        appDataDir = dir.resolve("app"),
        tempDirPrefix = "pelvenor-update-test-",
        stateFilePrefix = "",
    )
    /**
     * Set only by the fake installer launch, so null at the end of a test means no installer was
     * handed over.
     */
    private var launched: File? = null

    private fun updater(config: UpdaterConfig = this.config) = Updater(config).apply {
        runningVersionFn = { "1.8.0" }
        launchInstallerFn = { file -> launched = file; Result.success(Unit) }
    }

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun `a newer release is downloaded, verified and handed to the installer`() = runBlocking<Unit> {
        val updater = updater()
        updater.checkForUpdate()
        val available = assertIs<UpdaterState.Available>(updater.state.value)
        assertEquals("9.9.9", available.latestVersion)
        // The offered release has exactly one asset, the published .deb, and the launched file's
        // contents equal the published bytes.
        assertTrue(updater.downloadAndInstall(available.latestVersion, available.releaseUrl, available.assets.single()))
        assertEquals("installer 9.9.9", assertNotNull(launched).readText())
    }

    private fun assertNotLaunched(config: UpdaterConfig, reason: String) = runBlocking {
        // A fresh app data folder each time, so the manifest is fetched whole rather than answered 304.
        val updater = updater(config.copy(appDataDir = Files.createTempDirectory("app").toFile()))
        updater.checkForUpdate()
        val available = assertIs<UpdaterState.Available>(updater.state.value)
        // The download is refused, and the state's reason must contain the expected text, which
        // shows which verification step stopped it.
        assertFalse(updater.downloadAndInstall(available.latestVersion, available.releaseUrl, available.assets.single()))
        assertTrue(reason in assertIs<UpdaterState.VerifyFailed>(updater.state.value).reason)
        assertEquals(null, launched)
    }

    @Test
    fun `a release signed by another key than the pinned one or a tampered installer is not launched`() {
        // As the shipped app: Pelvenor's release key pinned, and no key of its own on this classpath.
        val pelvenor = config.copy(gpgKeyResourcePath = "PUBLIC_GPG.asc", expectedKeyFingerprint = "C2EF70E978210056C5C82F42E588CB268697F7C3")
        assertNotLaunched(pelvenor, "PUBLIC_GPG.asc not found")
        // Holding the stand-in's key does not help: its fingerprint is not the pinned one.
        assertNotLaunched(pelvenor.copy(gpgKeyResourcePath = config.gpgKeyResourcePath), "Key fingerprint mismatch")
        // Swapping the file after publishing leaves the published checksums describing the old
        // bytes, so the hash check fails.
        server.replace("/host/v9.9.9/pelvenor-host_9.9.9_amd64.deb", "installer 9.9.9 with a payload".toByteArray())
        assertNotLaunched(config, "SHA256 mismatch")
    }

    @Test
    fun `a skipped version is not offered again`() = runBlocking<Unit> {
        val updater = updater()
        updater.checkForUpdate()
        // Skipping the offered version makes the next check settle on Idle instead of Available.
        updater.skipVersion("9.9.9")
        updater.checkForUpdate()
        assertEquals(UpdaterState.Idle, updater.state.value)
        // Another release is offered again.
        server.publish("9.9.10", "pelvenor-host_9.9.10_amd64.deb", "installer 9.9.10".toByteArray())
        updater.checkForUpdate()
        assertEquals("9.9.10", assertIs<UpdaterState.Available>(updater.state.value).latestVersion)
    }

    @Test
    fun `an installer from another host is refused`() = runBlocking<Unit> {
        val updater = updater()
        // The asset URL lies outside the configured download prefix. The refusal is a download
        // failure, not a verification failure.
        val foreign = ReleaseAsset("pelvenor-host_9.9.9_amd64.deb", "https://downloads.elsewhere.example/host/v9.9.9/pelvenor-host_9.9.9_amd64.deb")
        assertFalse(updater.downloadAndInstall("9.9.9", config.releasePageUrl, foreign))
        assertIs<UpdaterState.DownloadFailed>(updater.state.value)
    }
}
