package io.pelvenor.host.desktop

import androidx.compose.runtime.mutableStateOf
import io.pelvenor.host.NativeBackendRuntime
import io.pelvenor.host.PelvenorHost
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterConfig
import io.pelvenor.host.desktop.updater.UpdaterState
import io.pelvenor.host.eventually
import io.pelvenor.stubs.CloudStandIn
import io.pelvenor.stubs.UpdateServerStandIn
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertTrue

class HostAppTest {
    /**
     * Temp folder for the second cloud's data, the host database, the fake launcher and the
     * updater's files.
     */
    private val dir = Files.createTempDirectory("app").toFile()

    companion object {
        private val cloud = CloudStandIn(Files.createTempDirectory("pairing-cloud").toFile())

        /** MainKt reads the cloud origin once, when it is loaded: point it at the stand-in before any test runs. */
        @BeforeAll
        @JvmStatic
        fun pointAppAtCloudStandIn() {
            cloud.start()
            System.setProperty("pelvenor.cloud.url", "http://127.0.0.1:${cloud.port}")
        }
    }

    @Test
    fun `pairing saves the activated token and reports a cloud that cannot be reached`() = runBlocking<Unit> {
        val tokens = MutableStateFlow<String?>(null)
        var warning: String? = "unset"
        runPairingAndApplyResult(tokens, { false }, { code -> cloud.activate(code) }, { warning = it }, {}, {}, {})
        assertNotNull(tokens.value)
        // The loader returns the same token the flow published, so the activated token was also
        // persisted.
        assertEquals(tokens.value, loadCloudBearerToken())
        // `warning` only changes through its sink, so null here shows the sink was called with
        // null.
        assertNull(warning)

        cloud.stop()
        var unreachable = false
        runPairingAndApplyResult(MutableStateFlow(null), { false }, {}, {}, {}, { unreachable = true }, {})
        assertTrue(unreachable)
    }

    @Test
    fun `drain and restart act on the hosted backend`() = runBlocking<Unit> {
        val cloud = CloudStandIn(dir.resolve("cloud2")).apply { start() }
        // Mints a host device and assigns it, so that the runtime built with this token can host a
        // backend.
        val (hostId, hostToken) = cloud.mintDevice("desk")
        cloud.assignHost(hostId, 1)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val runtime = desktopNativeRuntime(
            "http://127.0.0.1:${cloud.port}", "https://desk.vendor.example", NativeDesktopState("host", hostToken),
            databasePath = dir.resolve("host.db").path,
        )
        runtime.start(scope)
        // Waits until the hosted host reports quorum before taking it as the drain action's
        // target.
        eventually { runtime.hostedHost.value?.hasQuorum == true }
        val host = mutableStateOf<PelvenorHost?>(runtime.hostedHost.value)
        val depth = mutableStateOf(5L)
        // Depth starts at 5, so reading 0 afterwards proves the action wrote it. The capability
        // list recorded for the host is the cloud-side effect of the drain.
        DrainHostAction(host, depth).invoke(scope)
        assertEquals(0L, depth.value)
        assertEquals(listOf("desk.expectedTicketId"), cloud.capabilities[hostId])

        val backend = mutableStateOf<NativeBackendRuntime?>(runtime)
        val error = mutableStateOf<String?>(null)
        val restarting = mutableStateOf(true)
        // `restarting` starts true to show that the action clears it when done. Success leaves
        // `error` null and brings up a hosted host again.
        RestartServerAction(backend, error, restarting).invoke(scope)
        assertFalse(restarting.value)
        assertNull(error.value)
        eventually { runtime.hostedHost.value?.running?.value == true }
        // assertNotSame compares references, so the restarted host must be a new object and not
        // the old one.
        assertNotSame(host.value, runtime.hostedHost.value)

        runtime.stop()
        // A runtime that hosts nothing cannot restart hosting; the failure is shown.
        RestartServerAction(backend, error, restarting).invoke(scope)
        assertNotNull(error.value)
        scope.cancel()
        cloud.stop()
    }

    @Test
    fun `the launch at login choice is kept and the autostart entry runs the launcher`() {
        // Writing false and then true, and reading each back, shows that both values persist
        // rather than only a default.
        saveAutostartPreference(false)
        assertEquals(false, loadAutostartPreference())
        saveAutostartPreference(true)
        assertEquals(true, loadAutostartPreference())
        // Only the installed launcher can be registered, never the plain JVM the tests run in.
        assertFalse(currentPlatformAutoStart().isInstallable())
        val launcher = File(dir, "Pelvenor Host/pelvenor-host").apply { parentFile.mkdirs(); writeText("") }
        // The launcher inside the app-named folder is recognised for Linux, while a file named
        // `java` is not.
        assertEquals(launcher, detectInstalledExecutable(launcher.path, "Linux"))
        assertNull(detectInstalledExecutable(File(dir, "java").path, "Linux"))
        // The generated desktop entry must quote the launcher path in its Exec line, because the
        // folder name contains a space.
        assertTrue("Exec=\"${launcher.path}\"" in desktopFileContent(launcher.path))
    }

    @Test
    fun `downloading an update offered after a restart fetches, verifies and launches it`() = runBlocking<Unit> {
        val server = UpdateServerStandIn(dataDir = dir.resolve("updates")).apply {
            trustInThisJvm()
            publish("9.9.9", "pelvenor-host_9.9.9_amd64.deb", "installer".toByteArray())
        }
        val config = UpdaterConfig(
            server.manifestUrl, "host-v", "${server.origin}/host/v", "${server.origin}/host/v", "${server.origin}/notes",
            "pelvenor-host/1.8.0", UpdateServerStandIn.PUBLIC_KEY_RESOURCE, UpdateServerStandIn.FINGERPRINT, dir.resolve("apt").path,
            dir.resolve("rpm").path, "${server.origin}/appcast.xml", dir.resolve("state"), "pelvenor-app-test-", "",
        )
        var launched: File? = null
        val updater = Updater(config).apply {
            // Reporting 1.8.0 as running makes the published 9.9.9 newer. The installer launch is
            // replaced by recording the file it was given.
            runningVersionFn = { "1.8.0" }
            launchInstallerFn = { launched = it; Result.success(Unit) }
        }
        var exited = false
        // The offer has no assets and is marked not hydrated, so the download can only happen if
        // the helper looks up the release's assets itself.
        val offered = UpdaterState.Available("9.9.9", "${server.origin}/notes", emptyList(), assetsHydrated = false)
        downloadUpdateForAvailable(updater, offered, exitApplication = { exited = true })
        // The launched file holds exactly the published bytes, and the exit callback ran.
        assertEquals("installer", assertNotNull(launched).readText())
        assertTrue(exited)
        server.stop()
    }
}
