/*
 * Tests subscription fetching, updating and persistence against an HttpServer on a random loopback
 * port, created with the test instance and stopped after each test. reply() registers the routes:
 * a valid base64 subscription with provider headers, an empty body, HTML that is not a
 * subscription, an oversized body, a redirect, a redirect loop and a 404. fetch() runs
 * SubscriptionFetcher.fetch synchronously with subscription id "sub". openStore() initialises
 * Store on a directory and waits until it reports loaded before the test reads any lists.
 */
package com.nx.most.data

import android.app.Application
import com.nx.most.net.BodyTooLargeException
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SubscriptionTest {
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    /**
     * Two share links on ports 10443 and 10444; the tests use those ports to tell which servers
     * came back.
     */
    private val links = "vless://0f6c3b8e-1f2a-4d5b-9c7d-8e9f0a1b2c3d@127.0.0.1:10443?security=none#One\n" +
        "trojan://secret-pass@127.0.0.1:10444?security=tls&sni=example.com#Two\n"
    /**
     * Sent by /sub in its routing header, and compared by exact string after fetch, update and
     * reload.
     */
    private val routing = "happ://routing/add/" + b64("""{"Name":"Провайдер","DirectSites":["domain:example.ru"]}""")

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        fun reply(path: String, code: Int, body: ByteArray = ByteArray(0), vararg headers: Pair<String, String>) =
            createContext(path) { ex ->
                headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
                // An empty body sends length -1, meaning no body; otherwise the exact byte count
                // is sent.
                ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
                // IOException while writing is ignored, for example when the client closes the
                // connection before the whole /big body is sent.
                try { ex.responseBody.use { it.write(body) } } catch (_: IOException) {}
            }
        // subscription-userinfo supplies upload, download, total and expire. profile-title uses a
        // base64: prefix, and profile-update-interval 12 must come back as updateIntervalHours.
        reply("/sub", 200, b64(links).toByteArray(),
            "subscription-userinfo" to "upload=100; download=200; total=1073741824; expire=1900000000",
            "profile-title" to "base64:" + b64("Мой провайдер"),
            "routing" to routing,
            "profile-update-interval" to "12")
        reply("/empty", 200)
        reply("/junk", 200, "<html>не подписка</html>".toByteArray())
        // 10 × 1 048 576 bytes plus one; fetching it must fail with BodyTooLargeException as the
        // cause.
        reply("/big", 200, ByteArray(10 * 1_048_576 + 1) { 'A'.code.toByte() })
        reply("/moved", 302, headers = arrayOf("Location" to "/sub"))
        // Redirects to itself, so fetching must stop with the redirect-loop message.
        reply("/loop", 302, headers = arrayOf("Location" to "/loop"))
        reply("/gone", 404)
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @AfterTest
    fun stop() = server.stop(0)

    private fun fetch(path: String, url: String = base + path) = runBlocking { SubscriptionFetcher.fetch(url, "sub", AppSettings()) }

    private fun openStore(dir: java.io.File): Application {
        val app = Application(dir)
        Store.init(app)
        // Waits up to 10 s for isLoaded to turn true; withTimeout throws if it does not.
        runBlocking { withTimeout(10_000) { Store.isLoaded.first { it } } }
        return app
    }

    @Test
    fun `fetch reads servers and provider headers, following a redirect`() {
        // Starts at /moved, so the 302 to /sub must be followed.
        val r = fetch("/moved")
        assertEquals(listOf(10443, 10444), r.servers.map { it.port })
        assertTrue(r.servers.all { it.subscriptionId == "sub" })
        assertEquals("Мой провайдер", r.title)
        assertEquals(listOf(100L, 200L, 1073741824L, 1900000000L), listOf(r.upload, r.download, r.total, r.expire))
        assertEquals(routing, r.routing)
        assertEquals(12, r.updateIntervalHours)
    }

    @Test
    fun `fetch errors`() {
        // Local helper that returns the thrown FetchException so its message can be checked.
        fun error(path: String, url: String = base + path) = assertFailsWith<SubscriptionFetcher.FetchException> { fetch(path, url) }
        assertEquals("Сервер подписки прислал пустой ответ", error("/empty").message)
        assertEquals("В подписке нет поддерживаемых серверов", error("/junk").message)
        val big = error("/big")
        assertEquals("Ответ сервера подписки слишком большой — проверьте ссылку", big.message)
        assertIs<BodyTooLargeException>(big.cause)
        assertEquals("Сервер подписки зациклил перенаправления", error("/loop").message)
        assertEquals("Сервер подписки ответил: HTTP 404", error("/gone").message)
        // The path is empty because the ftp URL is passed directly; its scheme must be rejected as
        // an invalid link.
        assertEquals("Некорректная ссылка подписки", error("", "ftp://127.0.0.1/sub").message)
    }

    @Test
    fun `update stores the fetched servers and subscription fields, or the error`() {
        val app = openStore(Files.createTempDirectory("most-sub").toFile())
        // s1 starts with an old name and a stale error; s2 points at the 404 route.
        Store.updateSubscriptions {
            listOf(Subscription("s1", "Старое имя", "$base/sub", lastError = "было"), Subscription("s2", "Плохая", "$base/gone"))
        }
        val before = System.currentTimeMillis()
        // "deleted" matches no stored subscription, and only s2 may appear among the failures.
        val outcome = runBlocking { SubscriptionUpdater.update(app, listOf("s1", "s2", "deleted")) }

        assertEquals(2, outcome.servers)
        assertEquals(listOf("s2" to "Сервер подписки ответил: HTTP 404"), outcome.failed.map { it.first.id to it.second })
        // Both stored servers must carry s1's id.
        assertEquals(listOf("s1", "s1"), Store.servers.value.map { it.subscriptionId })
        assertEquals(listOf(10443, 10444), Store.servers.value.map { it.port })
        // Выбран первый сервер подписки — её правила маршрутизации стали действующими.
        assertTrue(outcome.routingChanged)
        assertEquals("Провайдер", outcome.routingAfter?.name)

        val (s1, s2) = Store.subscriptions.value
        // The name comes from the profile-title header, and the stale lastError must be cleared.
        assertEquals("Мой провайдер", s1.name)
        assertEquals(listOf(100L, 200L, 1073741824L, 1900000000L), listOf(s1.upload, s1.download, s1.total, s1.expire))
        assertTrue(s1.updatedAt >= before)
        assertNull(s1.lastError)
        assertEquals(routing, s1.routing)
        assertEquals("Сервер подписки ответил: HTTP 404", s2.lastError)
        // A failed update stores its message and leaves updatedAt at 0.
        assertEquals(0L, s2.updatedAt)
    }

    @Test
    fun `store keeps subscriptions across reloads, edits and deletion`() {
        val dir = Files.createTempDirectory("most-store").toFile()
        openStore(dir)
        // Sets upload, total and routing so that these fields also survive the reload.
        val sub = Subscription("s1", "Подписка", "https://example.org/sub", upload = 1, total = 10, routing = routing)
        Store.updateSubscriptions { it + sub }
        // flushNow writes pending changes before the store is opened again on the same directory.
        runBlocking { Store.flushNow() }

        openStore(dir)
        assertEquals(listOf(sub), Store.subscriptions.value)

        Store.updateSubscriptions { list -> list.map { it.copy(name = "Новое имя") } }
        runBlocking { Store.flushNow() }
        // Store.reload re-reads the data here without calling openStore, and must give the renamed
        // entry.
        Store.reload()
        assertEquals(listOf(sub.copy(name = "Новое имя")), Store.subscriptions.value)

        Store.updateSubscriptions { list -> list.filterNot { it.id == "s1" } }
        runBlocking { Store.flushNow() }
        openStore(dir)
        // After the deletion is flushed, a fresh open must find no subscriptions.
        assertEquals(emptyList(), Store.subscriptions.value)
    }
}
