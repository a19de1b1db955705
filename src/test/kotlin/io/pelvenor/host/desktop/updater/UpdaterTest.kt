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
        gpgKeyResourcePath = "PUBLIC_GPG.asc",
        expectedKeyFingerprint = UpdateServerStandIn.FINGERPRINT,
        aptListPath = dir.resolve("apt.list").path,
        rpmRepoPath = dir.resolve("yum.repo").path,
        winAppcastUrl = "${server.origin}/host/windows/appcast.xml",
        appDataDir = dir.resolve("app"),
        tempDirPrefix = "pelvenor-update-test-",
        stateFilePrefix = "",
    )
    private var launched: File? = null

    private fun updater() = Updater(config).apply {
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
        assertTrue(updater.downloadAndInstall(available.latestVersion, available.releaseUrl, available.assets.single()))
        assertEquals("installer 9.9.9", assertNotNull(launched).readText())
    }

    @Test
    fun `a tampered installer is not launched`() = runBlocking<Unit> {
        server.replace("/host/v9.9.9/pelvenor-host_9.9.9_amd64.deb", "installer 9.9.9 with a payload".toByteArray())
        val updater = updater()
        updater.checkForUpdate()
        val available = assertIs<UpdaterState.Available>(updater.state.value)
        assertFalse(updater.downloadAndInstall(available.latestVersion, available.releaseUrl, available.assets.single()))
        assertIs<UpdaterState.VerifyFailed>(updater.state.value)
        assertEquals(null, launched)
    }

    @Test
    fun `a skipped version is not offered again`() = runBlocking<Unit> {
        val updater = updater()
        updater.checkForUpdate()
        updater.skipVersion("9.9.9")
        updater.checkForUpdate()
        assertEquals(UpdaterState.Idle, updater.state.value)
        // Another release is offered again.
        server.publish("9.9.10", "pelvenor-host_9.9.10_amd64.deb", "installer 9.9.10".toByteArray())
        updater.checkForUpdate()
        assertEquals("9.9.10", assertIs<UpdaterState.Available>(updater.state.value).latestVersion)
    }

    @Test
    fun `download after an unchanged manifest fetches the installer list again`() = runBlocking<Unit> {
        updater().checkForUpdate()
        // A restarted app sees 304 Not Modified and knows the version but not its installers.
        val restarted = updater()
        restarted.checkForUpdate()
        assertFalse(assertIs<UpdaterState.Available>(restarted.state.value).assetsHydrated)
        var offered: UpdaterState.Available? = null
        restarted.refreshAndDownload { offered = it }
        assertEquals("pelvenor-host_9.9.9_amd64.deb", assertNotNull(offered).assets.single().name)
    }

    @Test
    fun `an installer from another host is refused`() = runBlocking<Unit> {
        val updater = updater()
        val foreign = ReleaseAsset("pelvenor-host_9.9.9_amd64.deb", "https://downloads.elsewhere.example/host/v9.9.9/pelvenor-host_9.9.9_amd64.deb")
        assertFalse(updater.downloadAndInstall("9.9.9", config.releasePageUrl, foreign))
        assertIs<UpdaterState.DownloadFailed>(updater.state.value)
    }
}
