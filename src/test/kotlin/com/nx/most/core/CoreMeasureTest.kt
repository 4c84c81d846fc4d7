/*
 * Measures servers and sends proxied requests through the core against an HttpServer bound to a
 * random loopback port. start() registers /generate_204, which returns an empty 204, and /hello,
 * which returns "hello". It also points most.test.url at the 204 route, and stop() shuts the
 * server down and clears that property. vless() builds profiles aimed at loopback ports. The
 * second test also starts a separate Xray process in proxy mode and reads its traffic counters.
 */
package com.nx.most.core

import com.nx.most.data.AppSettings
import com.nx.most.data.GeoTags
import com.nx.most.data.Protocol
import com.nx.most.data.ServerProfile
import com.nx.most.desktop.DesktopApp
import com.nx.most.desktop.DesktopConfig
import com.nx.most.desktop.XrayMetrics
import com.nx.most.desktop.XrayProcess
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** Замер и запросы через ядро (stubs/bin/xray) к локальному HTTP-серверу. */
class CoreMeasureTest {
    private lateinit var server: HttpServer
    /**
     * Only valid after start(): the server binds port 0, so the real port is known only once it
     * exists.
     */
    private val port get() = server.address.port

    @BeforeTest
    fun start() {
        System.setProperty("most.data.dir", Files.createTempDirectory("most-core").toString())
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of -1 sends headers with no response body.
        server.createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
        server.createContext("/hello") { ex ->
            val body = "hello".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("most.test.url", "http://127.0.0.1:$port/generate_204")
    }

    @AfterTest
    fun stop() {
        server.stop(0)
        System.clearProperty("most.test.url")
    }

    /**
     * The id includes the port, so the live and dead profiles in one test have separate entries in
     * Core.failures.
     */
    private fun vless(port: Int) = ServerProfile("t-$port", "test", Protocol.VLESS, "127.0.0.1", port, secret = "id")

    @Test
    fun measureReturnsTimeOrFailure(): Unit = runBlocking {
        val ok = vless(port)
        // A positive value is the measured time, and a reachable server must leave no failure
        // entry.
        assertTrue(Core.measure(DesktopApp.context, ok) > 0)
        assertNull(Core.failures.value[ok.id])

        // Сервер, на порту которого никто не слушает.
        val dead = vless(ServerSocket(0).use { it.localPort })
        // A result of -1 marks failure, and a failure entry must be recorded under the profile's
        // id.
        assertEquals(-1, Core.measure(DesktopApp.context, dead))
        assertNotNull(Core.failures.value[dead.id])
    }

    @Test
    fun proxiedRequestIsCounted(): Unit = runBlocking {
        // Probe.withProxy runs the block with a client that goes through the core for this
        // profile; the body must arrive unchanged.
        val body = Probe.withProxy(DesktopApp.context, vless(port)) {
            String(it.get(URI.create("http://127.0.0.1:$port/hello").toURL(), emptyList(), 1024).body)
        }
        assertEquals("hello", body)

        // Режим прокси: SOCKS и HTTP без пароля, счётчики на адресе metrics.
        val (socks, http, metrics) = List(3) { XrayProcess.freePort() }
        val base = ConfigBuilder.build(vless(port), AppSettings(), ConfigBuilder.Inbound.Socks(socks), GeoTags(emptySet(), emptySet()))
        // DesktopConfig.proxy extends the SOCKS-only base config with the HTTP and metrics ports
        // taken above.
        val xray = XrayProcess.start(DesktopConfig.proxy(base, socks, http, metrics))
        try {
            // Waits up to 10 000 ms for the metrics endpoint before any traffic is sent.
            assertTrue(XrayMetrics(metrics).awaitReady(xray, 10_000))
            val conn = URI.create("http://127.0.0.1:$port/hello").toURL()
                .openConnection(java.net.Proxy(java.net.Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", http)))
            assertEquals("hello", conn.getInputStream().use { String(it.readBytes()) })
            delay(200)
            // The counters are read 200 ms after the response. The second value for the proxy tag
            // must be at least 5, the byte length of "hello".
            assertTrue(XrayMetrics(metrics).outbound()!!.getValue("proxy").second >= 5)
        } finally {
            // The Xray process is stopped even when an assertion fails.
            xray.stop()
        }
    }
}
