package io.pelvenor.host.cloud

import io.pelvenor.host.NativeCloudClient
import io.pelvenor.host.NativeCloudResult
import io.pelvenor.stubs.CloudStandIn
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class CloudPairingTest {
    private val cloud = CloudStandIn(Files.createTempDirectory("cloud").toFile()).apply { start() }
    private val origin = "http://127.0.0.1:${cloud.port}"

    @AfterTest
    fun stop() = cloud.stop()

    @Test
    fun `a code activated in the cloud pairs the host`() = runBlocking<Unit> {
        // A 50 ms poll interval keeps the wait for activation short.
        val result = runPairingFlow(origin, onCode = { code -> cloud.activate(code) }, pollIntervalMs = 50)
        val token = assertIs<PairingFlowResult.Activated>(result).deviceToken
        // The minted token is the device's credential: the cloud answers its configuration (none yet).
        assertEquals(NativeCloudResult.Success(JsonNull), NativeCloudClient(origin).use { it.query("devices.localBackendConfig", token) })
    }

    @Test
    fun `an unreachable cloud ends the pairing`() = runBlocking<Unit> {
        cloud.stop()
        assertEquals(PairingFlowResult.Unreachable, runPairingFlow(origin, onCode = {}, pollIntervalMs = 50))
    }
}
