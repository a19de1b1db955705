package io.pelvenor.host.desktop.updater

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider

/**
 * GPG signature verifier using BouncyCastle.
 *
 * Flow:
 * 1. Load the bundled Jona public key from a classpath resource (or accept any key collection
 *    for tests).
 * 2. Parse the `.asc` (ASCII-armoured binary detached signature) using [JcaPGPObjectFactory].
 * 3. Locate the matching public key from the collection by key ID.
 * 4. Feed the artifact bytes into the [PGPSignature] verifier.
 * 5. Return [Result.success] or [Result.failure].
 */
object GpgVerifier {

    /**
     * Keyed by resource path. A failed load throws out of getOrPut and stores nothing, so the next
     * call tries again.
     */
    private val keyCache = ConcurrentHashMap<String, PGPPublicKeyRingCollection>()

    /**
     * Load the bundled public key collection from the classpath (cached after first load).
     * The caller passes the configured resource path (config.gpgKeyResourcePath).
     */
    private fun loadBundledKey(resourcePath: String): PGPPublicKeyRingCollection {
        return keyCache.getOrPut(resourcePath) {
            val stream = GpgVerifier::class.java.classLoader.getResourceAsStream(resourcePath)
                ?: error("Bundled $resourcePath not found on classpath")
            stream.use { loadKeyCollection(it) }
        }
    }

    private fun bundledKey(config: UpdaterConfig): PGPPublicKeyRingCollection =
        loadBundledKey(config.gpgKeyResourcePath)

    /**
     * Load a [PGPPublicKeyRingCollection] from an arbitrary [InputStream].
     * Exposed for unit tests that need to inject a test-generated keyring.
     */
    internal fun loadKeyCollection(stream: InputStream): PGPPublicKeyRingCollection {
        // Accepts both ASCII-armoured and binary key data.
        val decoderStream = PGPUtil.getDecoderStream(stream)
        return PGPPublicKeyRingCollection(decoderStream, JcaKeyFingerprintCalculator())
    }

    /**
     * Verify [data] against the detached binary PGP signature [signatureAsc] using the
     * bundled production public key.
     *
     * @return [Result.success] if the signature is valid, or [Result.failure] with a
     *         descriptive exception otherwise.
     */
    fun verify(data: ByteArray, signatureAsc: ByteArray, config: UpdaterConfig): Result<Unit> =
        runCatching { bundledKey(config) }
            .mapCatching { verifyWithKey(data, signatureAsc, it, config.expectedKeyFingerprint).getOrThrow() }

    /**
     * Verify [data] against the detached binary PGP signature [signatureAsc].
     *
     * @param keyCollection         The key collection to look up the signing key in.
     * @param expectedFingerprint   If non-null, assert the signing key fingerprint matches.
     */
    internal fun verifyWithKey(
        data: ByteArray,
        signatureAsc: ByteArray,
        keyCollection: PGPPublicKeyRingCollection,
        expectedFingerprint: String? = null,
    ): Result<Unit> = runCatching {
        // Parse the ASCII-armoured binary detached signature (.asc)
        val sigStream = PGPUtil.getDecoderStream(ByteArrayInputStream(signatureAsc))
        val objFactory = JcaPGPObjectFactory(sigStream)
        // The first packet must be a signature list. When the stream is empty, nextObject gives
        // null and the error reports null.
        val sigList = objFactory.nextObject()

        if (sigList !is PGPSignatureList) {
            error("Expected PGPSignatureList, got ${sigList?.javaClass?.name}")
        }
        if (sigList.isEmpty) error("Signature list is empty")

        // Only the first signature is checked; any others are ignored.
        val sig: PGPSignature = sigList[0]

        // Look up the public key by key ID
        val publicKey: PGPPublicKey = keyCollection.getPublicKey(sig.keyID)
            ?: error("No matching public key found for key ID 0x${sig.keyID.toString(16)}")

        // Optional fingerprint pin
        if (expectedFingerprint != null) {
            // Both sides are uppercase, so a pin in either case matches. A pin with spaces or
            // separators never matches.
            val actualFp = publicKey.fingerprintHex()
            if (!actualFp.equals(expectedFingerprint.uppercase(), ignoreCase = false)) {
                error("Key fingerprint mismatch: expected $expectedFingerprint, got $actualFp")
            }
        }

        // Key-state gates: refuse revoked or expired keys even if the cryptographic sig checks out.
        if (publicKey.hasRevocation()) {
            error("Public key 0x${sig.keyID.toString(16)} has been revoked — refusing verification")
        }
        // A validSeconds of 0 means the key never expires. Example: created at T with 86400 s
        // valid, the key is refused from T + 1 day.
        val validSeconds = publicKey.validSeconds
        if (validSeconds > 0) {
            val expiresAt = Date(publicKey.creationTime.time + validSeconds * 1000L)
            // A check at exactly the expiry instant is refused as well.
            if (!Date().before(expiresAt)) {
                error("Public key 0x${sig.keyID.toString(16)} expired at $expiresAt")
            }
        }

        // Verify
        sig.init(JcaPGPContentVerifierBuilderProvider(), publicKey)
        // The whole artifact is hashed in a single update call.
        sig.update(data)
        if (!sig.verify()) {
            error("GPG signature verification FAILED — artifact may be tampered")
        }

        log.info("GPG signature verified OK for key 0x${sig.keyID.toString(16)}")
    }.onFailure { e ->
        log.warn("GPG verification error: ${e.message}")
    }
}


/** Return the uppercase hex fingerprint of this public key. */
fun PGPPublicKey.fingerprintHex(): String =
    fingerprint.joinToString("") { b -> "%02x".format(b.toInt() and 0xFF) }.uppercase()
