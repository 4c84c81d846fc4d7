/*
 * Checks GeoFiles.ensure against a local HTTPS server: one source downloads into the geo
 * directory, and one pointing at a closed port is reported as an error. tls() makes a self-signed
 * certificate with keytool and returns an SSLContext that both serves and trusts it. The test
 * installs that context as the process-wide HttpsURLConnection default and restores the previous
 * factory in finally. The served geoip.dat bytes come from DesktopApp.binDir.
 */
package com.nx.most.core

import android.app.Application
import com.nx.most.data.GeoSources
import com.nx.most.desktop.DesktopApp
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Геобазы из профиля маршрутизации: скачивание с локального https-сервера и отказ по недоступному адресу. */
class GeoFilesTest {
    /** Сертификат на 127.0.0.1 от keytool; ему же доверяют соединения этого процесса. */
    private fun tls(dir: File): SSLContext {
        // The keystore is written inside the given directory, so each run uses its own file.
        val file = File(dir, "tls.p12")
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", file.path,
            "-storetype", "PKCS12", "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
            "-ext", "san=ip:127.0.0.1").inheritIO().start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "secret".toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret".toCharArray()) }
        // The trust manager is built from the same store, so the self-signed certificate acts as
        // its own trust anchor.
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    @Test
    fun profileFilesDownloadAndMissingFailureIsAnError(): Unit = runBlocking {
        val app = Application(Files.createTempDirectory("most-geo").toFile())
        val tls = tls(app.filesDir)
        // Saved so the global default can be put back in finally.
        val before = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/geoip.dat") { ex ->
            val body = File(DesktopApp.binDir, "geoip.dat").readBytes()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val ok = GeoSources.source(GeoSources.Kind.IP, "https://127.0.0.1:${server.address.port}/geoip.dat")
            // ensure reports sources by file name: the reachable source must be the only entry in
            // added, and its file must then exist in the geo directory.
            assertEquals(listOf(ok.file), GeoFiles.ensure(app, listOf(ok), force = true).added)
            assertTrue(File(GeoFiles.dir(app), ok.file).isFile)

            val dead = GeoSources.source(GeoSources.Kind.SITE, "https://127.0.0.1:${ServerSocket(0).use { it.localPort }}/geosite.dat")
            // The closed port must put that source's file name in errors.
            assertEquals(listOf(dead.file), GeoFiles.ensure(app, listOf(dead), force = true).errors)
            // A failed source also leaves an error on the shared status flow.
            assertNotNull(GeoFiles.status.value.error)
        } finally {
            server.stop(0)
            HttpsURLConnection.setDefaultSSLSocketFactory(before)
        }
    }
}
