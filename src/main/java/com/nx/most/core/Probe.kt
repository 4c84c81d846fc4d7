package com.nx.most.core

import android.content.Context
import android.util.Log

import com.nx.most.data.ServerProfile
import com.nx.most.data.Store
import com.nx.most.desktop.DesktopConfig
import com.nx.most.desktop.XrayProcess
import com.nx.most.net.HttpResponse
import com.nx.most.net.HttpTransport
import com.nx.most.net.SocksTransport

import java.io.IOException
import java.net.URI
import java.security.SecureRandom

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Live probing of servers ([measure], [check]) and the transient local Xray
 * used by [withProxy].
 */
object Probe {

    private const val TAG = "MostProbe"

    class Failure(val reason: String, val detail: String? = null)
    class Result(val ms: Int, val failure: Failure? = null)

    /** Caps how many probe cores run at once. */
    private val limit = Semaphore(6)

    /** Best response time in milliseconds, or -1 when the server failed. */
    suspend fun measure(test: String): Int = check(test).ms

    /**
     * Starts a core for [test], requests a test address through it up to twice and
     * returns the best time, or the reason the first attempt failed.
     */
    suspend fun check(test: String): Result = limit.withPermit {
        withContext(Dispatchers.IO) {
            // The user name and password are fresh random values for each core, so only this probe
            // can use its SOCKS inbound.
            val user = token()
            val pass = token()
            val port = XrayProcess.freePort()
            val xray = try {
                XrayProcess.start(DesktopConfig.probe(test, port, user, pass))
            } catch (e: IOException) {
                Log.w(TAG, "probe start: ${e.message}")
                return@withContext Result(-1, Failure("Не удалось запустить ядро Xray", e.message?.takeIf { it.isNotBlank() }))
            }
            try {
                if (!awaitListening(xray, port, START_MS)) {
                    val log = xray.failure()
                    Log.i(TAG, "probe: ядро не запустилось: $log")
                    // A known description is used only when it says more than the raw log.
                    val reason = log?.let { CoreErrors.describe(IllegalStateException(it)).takeIf { got -> got != it.take(300) } }
                        ?: "Ядро не приняло настройки сервера — в ссылке ошибка или такой вариант протокола не поддерживается"
                    return@withContext Result(-1, Failure(reason, log?.let { short(it) }))
                }
                val socks = SocksTransport(port, user, pass)
                var best = -1
                var core: String? = null
                var cause: Throwable? = null
                var response: HttpResponse? = null
                for (attempt in 0 until 2) {
                    val t0 = System.nanoTime()
                    // Cleared each attempt so a failure seen on the first try is not blamed for a
                    // later timeout that set no cause.
                    cause = null
                    response = withTimeoutOrNull(MEASURE_MS) {
                        runCatching { socks.get(URI.create(Core.TEST_URL).toURL(), emptyList(), 4096) }
                            .onFailure { cause = it }.getOrNull()
                    }
                    // A null response (timeout or failed request) compares as not in range, so it
                    // counts as a failure.
                    val ok = response?.code in 200..399
                    if (ok) {
                        // Whole milliseconds, raised to at least 1 so a success is never reported
                        // as 0 or mistaken for the -1 failure value; for example 2.4 ms becomes 2
                        // and 0.3 ms becomes 1.
                        val ms = ((System.nanoTime() - t0) / 1_000_000).toInt().coerceAtLeast(1)
                        best = if (best < 0) ms else minOf(best, ms)
                    } else if (best < 0) {
                        val why = cause?.let { "${it.javaClass.simpleName}: ${it.message}" }
                            ?: response?.let { "HTTP ${it.code}" } ?: "нет ответа за ${MEASURE_MS / 1000} с"
                        // With no response at all, the core's own report is asked for, once more after a short pause.
                        core = if (response == null) xray.problem().let { it ?: run { delay(300); xray.problem() } }
                            else null
                        Log.i(TAG, "probe: $why${core?.let { "; ядро: $it" } ?: ""}")
                        break
                    }
                }
                // The diagnosis is built only for a failure.
                val failure = if (best >= 0) null else {
                    val detail = core?.let { short(it) }
                        ?: cause?.let { short((it.javaClass.simpleName + ": " + (it.message ?: "")).trimEnd(' ', ':')) }
                    val reason = when {
                        // Any HTTP reply means the tunnel worked, so the status code is reported
                        // rather than a guess from the error text.
                        response != null -> "Через сервер не открылся тестовый адрес: ответ HTTP ${response?.code}"
                        else -> explain(core ?: detail) ?: if (cause == null) {
                            "Нет ответа через сервер за ${MEASURE_MS / 1000} с — он перегружен или не работает"
                        } else {
                            "Запрос через сервер не прошёл — сервер не работает или в настройках ошибка (ключ, SNI, протокол)"
                        }
                    }
                    Failure(reason, detail)
                }
                Result(best, failure)
            } finally {
                // Stopping runs under NonCancellable so a cancelled probe still kills its core;
                // without it the process would outlive the coroutine and keep the port.
                withContext(NonCancellable) { xray.stop() }
            }
        }
    }

    private const val MEASURE_MS = 10_000L

    private const val START_MS = 5_000L

    private const val PROXY_START_MS = 20_000L

    /** Chain links that carry no cause; they are dropped unless nothing else remains. */
    private val generic = setOf(
        "failed to process outbound traffic", "failed to find an available destination",
        "all retry attempts failed", "connection ends", "failed to dial to dest",
    )

    /**
     * Shortens an Xray error line: strips the timestamp, level and module prefixes,
     * drops generic links of the chain, keeps the last two and caps the length at 160.
     */
    internal fun short(line: String): String {
        val stripped = line.trim()
            .replace(Regex("^\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d(\\.\\d+)? "), "")
            .replace(Regex("^(\\[\\w+] )?(\\[\\d+] )?"), "")
        val text = stripped
            .split(" > ").map { it.trim().replace(Regex("^(?:[\\w-]+(?:/[\\w-]+)+: )+"), "").removePrefix("[").replace(Regex("^(?:[\\w-]+(?:/[\\w-]+)+: )+"), "").removeSuffix("]").trim() }
            .filter { it.isNotEmpty() }
            .let { chain -> chain.filterNot { it.lowercase() in generic }.ifEmpty { chain } }
            .takeLast(2).joinToString(" › ")
        // Text over 160 characters keeps 159 and ends with an ellipsis, so the result is at most
        // 160 characters.
        return if (text.length <= 160) text else text.take(159).trimEnd() + "…"
    }

    /** Error fragment to a sentence that names the problem and the remedy. */
    internal fun explain(core: String?): String? {
        if (core == null) return null
        val text = core.lowercase()
        return when {
            "x509:" in text || ("certificate" in text && "reality" !in text) ->
                "Сертификат сервера не подошёл — в ссылке неверное имя сервера (SNI) или адрес ведёт не на тот сервер"
            "reality" in text ->
                "Сервер не принял подключение REALITY — проверьте ключ (pbk), shortId и SNI в ссылке"
            "no such host" in text ->
                "Адрес сервера не найден — сервер удалён или в ссылке ошибка"
            "connection refused" in text || "actively refused" in text ->
                "Сервер отклонил соединение — на этом порту ничего не работает"
            "websocket: bad handshake" in text ->
                "Сервер не принял подключение WebSocket — проверьте путь (path) и хост в ссылке"
            "unrecognized ssl message" in text ->
                "Сервер ответил не как VPN-сервер — в ссылке неверный ключ, протокол или порт"
            "i/o timeout" in text || "timed out" in text ->
                "Сервер не ответил вовремя — он выключен или недоступен из вашей сети"
            "tls: " in text ->
                "Не удалось установить защищённое соединение с сервером — проверьте SNI, порт и тип защиты в ссылке"
            else -> null
        }
    }

    /**
     * Starts a transient local Xray for [profile], awaits its SOCKS5 inbound, runs
     * [block] over the proxy, then stops the core.
     *
     * A start that failed because the chosen port was already taken is retried once;
     * any other start failure is thrown with the core's log.
     */
    suspend fun <T> withProxy(context: Context, profile: ServerProfile, block: suspend (HttpTransport) -> T): T {
        var collisions = 0
        while (true) {
            val user = token()
            val pass = token()
            val (port, xray) = withContext(Dispatchers.IO) {
                val port = XrayProcess.freePort()
                val config = ConfigBuilder.build(
                    profile, Store.settings.value,
                    ConfigBuilder.Inbound.Socks(port, user, pass),
                    Core.geoTags(context),
                )
                port to XrayProcess.start(config)
            }
            try {
                if (!awaitListening(xray, port, PROXY_START_MS)) {
                    val log = xray.failure() ?: "ядро не запустилось за ${PROXY_START_MS / 1000} с"
                    // Only an "address already in use" start is retried, because freePort can hand
                    // out a port another process takes before the core binds it; the second
                    // collision is thrown like any other failure.
                    if (++collisions >= 2 || !log.contains("address already in use", ignoreCase = true)) {
                        throw IOException("временное ядро: $log")
                    }
                    // The failed core is stopped before the loop picks a new port, so no dead
                    // process is left behind per retry.
                    withContext(NonCancellable + Dispatchers.IO) { xray.stop() }
                    continue
                }
                val result = block(SocksTransport(port, user, pass))
                withContext(NonCancellable + Dispatchers.IO) { xray.stop() }
                return result
            } catch (e: Throwable) {
                withContext(NonCancellable + Dispatchers.IO) { xray.stop() }
                throw e
            }
        }
    }

    /** Waits until the core listens on [port]; false if it dies or [timeoutMs] passes first. */
    private suspend fun awaitListening(xray: XrayProcess, port: Int, timeoutMs: Long): Boolean {
        // Time is taken from nanoTime, not the wall clock, so a clock change cannot stretch or cut
        // the wait; the check runs every 40 ms until the deadline.
        val deadline = System.nanoTime() / 1_000_000 + timeoutMs
        while (System.nanoTime() / 1_000_000 < deadline) {
            // A core that has exited is reported at once instead of waiting out the whole timeout,
            // so the caller can read its log while it is fresh.
            if (!xray.alive) return false
            if (XrayProcess.listening(port)) return true
            delay(40)
        }
        return false
    }

    private fun token(): String {
        val bytes = ByteArray(12)
        SecureRandom().nextBytes(bytes)
        // Twelve random bytes become 24 lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
