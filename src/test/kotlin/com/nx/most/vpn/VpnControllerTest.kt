/*
 * Starts VpnController in proxy mode with the stub xray core and a selected profile that points at
 * a local HTTP server. It checks that a busy SOCKS port is replaced, that traffic is counted and
 * that stop cleans up; a second test shows a core start failure as VpnState.Failed. Each test gets
 * fresh data and store directories and a new HTTP server, and after each one the controller is
 * shut down before the server stops.
 */
package com.nx.most.vpn

import android.app.Application
import com.nx.most.data.Protocol
import com.nx.most.data.ServerProfile
import com.nx.most.data.Store
import com.nx.most.desktop.ConnectionMode
import com.nx.most.desktop.DesktopApp
import com.nx.most.desktop.DesktopStore
import com.nx.most.desktop.XrayProcess
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Подключение в режиме прокси через ядро stubs/bin/xray; системный прокси вне Windows не трогается. */
class VpnControllerTest {
    private lateinit var server: HttpServer
    /**
     * The server binds port 0, so this is the ephemeral port the system picked.
     */
    private val port get() = server.address.port

    @BeforeTest
    fun start() {
        System.setProperty("most.data.dir", Files.createTempDirectory("most-vpn").toString())
        // The test fails on Windows, where proxy mode would change the system proxy.
        assertFalse(DesktopApp.isWindows, "тест не должен менять системный прокси Windows")
        Store.init(Application(Files.createTempDirectory("most-vpn-store").toFile()))
        // Port 0 takes any free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/hello") { ex ->
            val body = "hello".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @AfterTest
    fun stop() {
        // The controller goes down first, so no core process outlives the test even after a failed
        // assertion.
        VpnController.shutdownNow()
        server.stop(0)
    }

    private fun select(p: ServerProfile) {
        Store.updateServers { listOf(p) }
        Store.updateSettings { it.copy(selectedId = p.id) }
    }

    /**
     * first returns the current state if it already matches, and otherwise waits up to 30 s.
     */
    private suspend fun await(what: (VpnState) -> Boolean): VpnState =
        withTimeout(30_000) { VpnController.state.first(what) }

    @Test
    fun proxyConnectsCountsAndStops(): Unit = runBlocking {
        // The profile's server is the local HTTP server, so the stub's TCP check of the server
        // passes, and it then connects to targets directly.
        select(ServerProfile("v", "local", Protocol.VLESS, "127.0.0.1", port, secret = "id"))
        // Сохранённый порт SOCKS занят — ядро получает другой.
        val busy = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // socksPort is the port held by busy, so the controller has to choose another; the HTTP
        // port is left free.
        DesktopStore.update { it.copy(mode = ConnectionMode.PROXY, socksPort = busy.localPort, httpPort = XrayProcess.freePort()) }

        VpnController.start(DesktopApp.context)
        // Connecting is set before start returns.
        assertEquals(VpnState.Connecting, VpnController.state.value)
        assertEquals("v", (await { it is VpnState.Connected } as VpnState.Connected).serverId)
        busy.close()
        val socks = VpnController.running.value!!.socksPort
        assertNotEquals(busy.localPort, socks)
        // Core processes are found among this JVM's children by an xray command line, so the check
        // after stop can confirm they exited.
        val cores = ProcessHandle.current().children().toList()
            .filter { it.isAlive && "xray" in it.info().commandLine().orElse("") }
        assertTrue(cores.isNotEmpty())

        // The request goes through the core's SOCKS port to the local server.
        val conn = URI.create("http://127.0.0.1:$port/hello").toURL()
            .openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socks)))
        assertEquals("hello", conn.getInputStream().use { String(it.readBytes()) })
        // The «hello» body is 5 bytes, so at least 5 bytes come down, and the request itself makes
        // up greater than 0.
        withTimeout(10_000) { VpnController.traffic.first { it.down >= 5 && it.up > 0 } }

        VpnController.stop(DesktopApp.context)
        await { it == VpnState.Disconnected }
        // After stop, every core process has exited, the SOCKS port no longer listens and the
        // counters are back to an empty Traffic.
        assertTrue(cores.none { it.isAlive })
        assertFalse(XrayProcess.listening(socks))
        assertEquals(Traffic(), VpnController.traffic.value)
    }

    @Test
    fun coreStartFailureIsShown(): Unit = runBlocking {
        // Ядро не принимает такой исходящий и выходит со строкой «Failed to start: …».
        select(ServerProfile("x", "bad", Protocol.XRAY_JSON, "127.0.0.1", port, rawOutbound = """{"protocol":"bogus"}"""))
        // Only the mode changes; the stored ports stay as they are.
        DesktopStore.update { it.copy(mode = ConnectionMode.PROXY) }

        VpnController.start(DesktopApp.context)
        val failed = await { it is VpnState.Failed } as VpnState.Failed
        // The core's error text about the unknown protocol reaches the Failed state.
        assertTrue("unknown config id: bogus" in failed.message, failed.message)
        // A failed start leaves no running core record.
        assertEquals(null, VpnController.running.value)
    }
}
