/*
 * Stand-in for the app maker's config server behind https://api.example, which can't be had here.
 * It answers GET /api/get-json-file?channel_id=<id> from channels.json beside this file (channel id
 * -> that channel's config), wrapped as the app's ApiResponse JSON, and serves the files that the
 * configs' pathUrl name from download/. It listens on 127.0.0.1:443 with a certificate for
 * api.example made at start: the tests' hosts file (-Djdk.net.hosts.file in surefire's argLine)
 * points api.example at this machine, and the javax.net.ssl trust-store properties set here make
 * every OkHttpClient built afterwards trust that certificate. Paths are relative to the project
 * root, where surefire runs.
 */
package apiexample

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore

class ConfigServer : Closeable {
    val server = MockWebServer()

    /** The channels' configs; a test may change them before the app asks. */
    val channels: JsonObject = JsonParser.parseString(File(ROOT, "channels.json").readText()).asJsonObject

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                return when {
                    url.encodedPath == "/api/get-json-file" -> channelConfig(url.queryParameter("channel_id"))
                    url.encodedPath.startsWith("/download/") -> download(url.pathSegments.last())
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    private fun channelConfig(channelId: String?): MockResponse {
        val config = channelId?.let { channels.getAsJsonObject(it) }
        val answer = JsonObject().apply {
            if (config != null) {
                addProperty("code", 200)
                addProperty("msg", "success")
                add("data", config)
            } else {
                addProperty("code", 404)
                addProperty("msg", "unknown channel: $channelId")
            }
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }

    private fun download(name: String): MockResponse {
        val file = File(ROOT, "download/$name")
        if (!file.isFile) return MockResponse().setResponseCode(404)
        return MockResponse()
            .setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(file.readBytes()))
    }

    override fun close() = server.shutdown()

    companion object {
        private val ROOT = File("stubs/server")
        private const val TRUST_STORE_PASSWORD = "stand-in"

        private val certificate: HeldCertificate by lazy {
            val held = HeldCertificate.Builder().commonName("api.example").addSubjectAlternativeName("api.example").build()
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("api.example", held.certificate)
            }
            val file = File("target/config-server-truststore.p12").absoluteFile
            file.outputStream().use { store.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            held
        }
    }
}
