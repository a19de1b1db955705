/*
 * STAND-IN for the Pelvenor update server, for local runs and tests only; it never ships in the
 * program. It serves a release over HTTPS on this machine: the manifest (with an ETag), the
 * installer, SHA256SUMS and SHA256SUMS.asc, the list signed with the stand-in key below, whose
 * public half is the test resource [PUBLIC_KEY_RESOURCE]. Neither key is Pelvenor's.
 */
package io.pelvenor.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.ktor.network.tls.certificates.generateCertificate
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder

/** Starts the stand-in: `--port N` (default 8791), `--version X.Y.Z` (default 9.9.9), `--data DIR` for its trust store. */
fun main(args: Array<String>) {
    fun arg(flag: String) = args.indexOf(flag).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val data = File(arg("--data") ?: "/tmp/pelvenor-updates").apply { mkdirs() }
    val server = UpdateServerStandIn(arg("--port")?.toInt() ?: 8791, data)
    val version = arg("--version") ?: "9.9.9"
    server.publish(version, "pelvenor-host_${version}_amd64.deb", "stand-in installer $version\n".toByteArray())
    println("Pelvenor update server stand-in on ${server.origin}; trust store ${server.trustStoreFile} (password changeit)")
    Thread.currentThread().join()
}

class UpdateServerStandIn(port: Int = 0, dataDir: File) {
    private val keyStore: KeyStore = generateCertificate(File(dataDir, "update-server.jks"), algorithm = "SHA256withRSA", keyAlias = "update-server", keySizeInBits = 2048)
    private val files = HashMap<String, ByteArray>()
    private var etag = "\"0\""
    private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)

    /** Trust store holding this server's certificate, for `-Djavax.net.ssl.trustStore`. */
    val trustStoreFile = File(dataDir, "update-server-trust.jks")

    /** The release tag the last [publish] served. */
    var tag: String? = null
        private set

    init {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "changeit".toCharArray()) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        KeyStore.getInstance("JKS").apply {
            load(null, null)
            setCertificateEntry("update-server", keyStore.getCertificate("update-server"))
            trustStoreFile.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        server.createContext("/") { exchange ->
            val body = synchronized(files) { files[exchange.requestURI.path] }
            val manifest = exchange.requestURI.path == MANIFEST_PATH
            when {
                body == null -> exchange.sendResponseHeaders(404, -1)
                manifest && exchange.requestHeaders.getFirst("If-None-Match") == etag -> exchange.sendResponseHeaders(304, -1)
                else -> {
                    if (manifest) exchange.responseHeaders.add("ETag", etag)
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
            }
            exchange.close()
        }
        server.start()
    }

    val origin: String get() = "https://localhost:${server.address.port}"

    /** The manifest URL to configure the updater with. */
    val manifestUrl: String get() = "$origin$MANIFEST_PATH"

    /** Publishes [version]: its installer [name] with [installer] bytes, the signed SHA256SUMS and a new manifest. */
    fun publish(version: String, name: String, installer: ByteArray) = synchronized(files) {
        val release = "/host/v$version/"
        tag = "host-v$version"
        val sums = "# tag: $tag\n${sha256(installer)}  $name\n".toByteArray()
        files[release + name] = installer
        files[release + "SHA256SUMS"] = sums
        files[release + "SHA256SUMS.asc"] = sign(sums)
        files[MANIFEST_PATH] = """{"tag":"$tag","releaseNotesUrl":"$origin/host/v$version/notes","assets":[{"name":"$name","url":"$origin$release$name"}]}""".toByteArray()
        etag = "\"$version\""
    }

    /** Serves other bytes for a published file, as a compromised mirror would. */
    fun replace(path: String, bytes: ByteArray) = synchronized(files) { files[path] = bytes }

    /** Makes this JVM's default TLS context trust the stand-in's certificate. */
    fun trustInThisJvm() {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) })
    }

    fun stop() = server.stop(0)

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun sign(data: ByteArray): ByteArray {
        val secret = PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(SIGNING_KEY.byteInputStream()), JcaKeyFingerprintCalculator())
            .keyRings.next().secretKey
        val generator = PGPSignatureGenerator(JcaPGPContentSignerBuilder(secret.publicKey.algorithm, HashAlgorithmTags.SHA256))
        generator.init(PGPSignature.BINARY_DOCUMENT, secret.extractPrivateKey(null))
        generator.update(data)
        val out = ByteArrayOutputStream()
        ArmoredOutputStream(out).use { generator.generate().encode(it) }
        return out.toByteArray()
    }

    companion object {
        const val MANIFEST_PATH = "/host/latest/manifest.json"

        /** Fingerprint of the stand-in signing key; tests pin it in their updater config. */
        const val FINGERPRINT = "D62CF054D4C64D9359ADBEA9DCD95143D471A450"

        /** Test classpath resource holding the stand-in key's public half. */
        const val PUBLIC_KEY_RESOURCE = "update-server-stand-in.asc"

        /** The stand-in's private signing key (no passphrase). Its public half is [PUBLIC_KEY_RESOURCE]. */
        private val SIGNING_KEY = """
-----BEGIN PGP PRIVATE KEY BLOCK-----

lQOYBGsbGO4BCAC5MQ+zEZFNUFG3aTilDFKeUE6ax2/m675DFmje+1a8mq4/O68o
/nk9w0ZzSI08+pD0OAcJJc/Rs+40SzhlpBT6LiPXdVBuurve7daA9ze+iGgsJjyX
wxkrOkCHUIJjG3ReEKT/p1z7aamoSrqRdBRwSFZsSHsFnlDx0WlV/a8BqNmVV6JI
eTQFvamjAH+U536VPy2WBu1hqkV96j57WxDwY+jD8prnjfh60YCZZZn0XKNl2DKP
ZmUkP8sN3nm73CIAiMFoW/XJWUqUsjIEwykl6plkGoaoMzcGmc6SGN2CWmWIKbVy
59HVOuXoOQ4ghLMw5N2AuB5ibQWEwgVJYqdTABEBAAEAB/9DUcXaut6eg72I1kuc
l9uqqBfC5Q/VGkpKGenacPRJUFNaMiiM1uCc5pEEFFIfYhhyZrGMDj47BVTolpV0
QU7M2Rv3VTJ9Zg0oTz4EGJoffXec4PNy2Z2bHKxbZBVZ0J+fGB7avmyrCfB9+FhU
yqUpYepkp35s/u1+0jif5T2KdMgBLgqsCYFYArO2g5vuFc51mdVnjnC/oQorlk8z
VrhpPq9mSje9izu8yE3dTN6Rh8Vw0RSO9321aJPM3jSkVlnJzR3+J9F6uWikgVOB
uOV/OYFQ2RjYdu4gcGe8NxN5prALTbYmWRe31sIV5qwydqSHM/LSp8W6Es7l6RCT
4SbRBADYF9BMuLZwtshrdT9kBmGCs0XBCweI7sdP3rrOV4UXN/dq2Pk9xRmjqvo0
0i/nK+Ehj+16oF1PlHOurCe70+dOBU1hD7y4nR48xUuTvc1CvpK/Op1AmH43oevd
mDFGoUE8EslpD3ESD/3ZEfvgtPY2TlHNrkU6S2RjDaUi2LDlMQQA22RUWlZRWqqt
ZnDFkVUyrA3QR1exqP6rNoThTDMNdqqTsitHyRlf5TT6oFL7WcWzdzZpt8GEJbrM
ajU8wxGk9DeBa0LIj2B6OVNlWaN4o/eWg+hw9QAk8J0uEjH46i1ttlsqKB8FniR+
caE3ik3wFI6Ju/jpdzB9aetKT+Qcg8MEAIsOWd/ETCesb23cUjRKY0f5nhXWx15m
8vqpQBRLcIqw0dN19xxb/SXFhai8fygOpV3yK7qbPPQfFtKOM9Nb4U6aZUQqn3gj
dtqXSV9PrfHQ0HkIqQ7L3lfNsT2c83ZRiqvChrFGeZO0fT5ttXdVSN6vbMurU9jd
8hi4bJd/eu5XRCq0M1BlbHZlbm9yIFVwZGF0ZSBTdGFuZC1pbiA8dXBkYXRlc0Bz
dGFuZC1pbi5pbnZhbGlkPokBTgQTAQoAOBYhBNYs8FTUxk2TWa2+qdzZUUPUcaRQ
BQJrGxjuAhsDBQsJCAcCBhUKCQgLAgQWAgMBAh4BAheAAAoJENzZUUPUcaRQ8IkH
+wcUWNYwccQoKdfIJizfKYAUwAryYrPISvps2//ZuFKVzhc1YgTTA9WDTafab7bd
N6RW5gFJSz6virb98BgVpMUxXn60+57JA8/nzgwl/v0U6ar/1lj9CztAxPRzRS/7
EFTfPMJSi4hT82JFbjNVKWyY42/PlN4GTFkqI3THNTpGRuFodGPTKYhS2ByZPNnS
1O1W3I8QNwwsa6gYil8lgCk5dYldid1tTKHcw5PvNeOOmakecalctUIuMIIdLIgT
NJ7JNEzVJsxMeLczn+vZKOJNb1EyEPaSh33O0JsU+FpV/WE1fOfx3brrpra0905m
XvFFwnm9hwv4NV2jtcFFMcg=
=vCUH
-----END PGP PRIVATE KEY BLOCK-----
""".trimIndent()
    }
}
