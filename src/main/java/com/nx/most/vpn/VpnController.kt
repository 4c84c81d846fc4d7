/*
 * Runs desktop connection sessions one at a time. Start and restart each launch a job in a private
 * IO scope. That job cancels and waits for the previous one, optionally waits longer, then runs a
 * session. `connect` builds the Xray config for the chosen mode, starts the core, waits until it
 * is ready, turns on the system proxy in PROXY mode, and then polls traffic counters until the
 * core exits. `release` is the only place that stops the core and restores the proxy. It runs from
 * the session's `finally` and from `shutdownNow`. The state, events, traffic and ports are exposed
 * as flows for the UI.
 */
package com.nx.most.vpn

import android.content.Context
import com.nx.most.AppLog
import com.nx.most.core.ConfigBuilder
import com.nx.most.core.Core
import com.nx.most.data.Store
import com.nx.most.desktop.ConnectionMode
import com.nx.most.desktop.DesktopApp
import com.nx.most.desktop.DesktopConfig
import com.nx.most.desktop.DesktopStore
import com.nx.most.desktop.SystemProxy
import com.nx.most.desktop.Win
import com.nx.most.desktop.XrayMetrics
import com.nx.most.desktop.XrayProcess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Подключение на рабочем столе: ядро Xray для выбранного сервера в режиме
 * системного прокси или TUN. Сеансы идут строго по очереди: новый ждёт, пока
 * предыдущий остановит ядро и вернёт прокси.
 */
object VpnController {
    /**
     * Used both for the metrics readiness wait and for the port wait, so a PROXY start can take up
     * to about 40 s before failing. It also appears in the failure text.
     */
    private const val START_MS = 20_000L
    /**
     * The speed is the counter change per poll, so it equals bytes per second only while this
     * stays at 1000.
     */
    private const val POLL_MS = 1_000L

    /** Порты работающего ядра; могут отличаться от сохранённых, если те были заняты. */
    data class Running(val mode: ConnectionMode, val socksPort: Int, val httpPort: Int, val metricsPort: Int)

    /**
     * SupervisorJob keeps one failed session from cancelling the scope, so later sessions can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /**
     * `tryEmit` never suspends. It fails only once 4 events are waiting on a slow collector, and
     * an event emitted with no collector is lost.
     */
    private val _events = MutableSharedFlow<VpnEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<VpnEvent> = _events.asSharedFlow()

    private val _traffic = MutableStateFlow(Traffic())
    val traffic: StateFlow<Traffic> = _traffic.asStateFlow()

    // На рабочем столе нет системных always-on и lockdown.
    val protection: StateFlow<Protection> = MutableStateFlow(Protection(alwaysOn = false, lockdown = false))

    private val _running = MutableStateFlow<Running?>(null)
    val running: StateFlow<Running?> = _running.asStateFlow()

    /**
     * Failed, Stopping and Disconnected all count as inactive, so `start` is allowed from any of
     * them.
     */
    val isActive: Boolean get() = _state.value.let { it is VpnState.Connected || it == VpnState.Connecting }

    /**
     * Read and replaced under `synchronized(this)`. `session` compares it with its own job to
     * learn whether it is still the current one.
     */
    private var job: Job? = null
    /**
     * Replaced on every `start`. A `restart` reuses the last one set.
     */
    private var onError: (Throwable) -> Unit = {}

    // Ресурсы текущего сеанса; освобождает их release().
    private val resources = Any()
    /**
     * Set in `connect` and cleared in `release`, both under the `resources` lock.
     */
    private var core: XrayProcess? = null
    private var proxyOn = false

    fun start(context: Context, onError: (Throwable) -> Unit = {}) {
        // Checking and launching under one lock means two simultaneous `start` calls create only
        // one session.
        synchronized(this) {
            if (isActive) return
            this.onError = onError
            launch(context, 0L)
        }
    }

    /**
     * The job is read under the lock but cancelled outside it, so a `start` may slip in between.
     * The compare-and-set below keeps its Connecting from being overwritten.
     */
    fun stop(context: Context) {
        val previous = synchronized(this) { job }
        // There is no live job when the session already ended, for example with Failed shown.
        // Setting Disconnected here is what clears that error.
        if (previous == null || !previous.isActive) {
            // Ошибка остаётся на экране до явного отключения.
            _state.value = VpnState.Disconnected
            return
        }
        _state.value = VpnState.Stopping
        scope.launch {
            previous.cancelAndJoin()
            _state.compareAndSet(VpnState.Stopping, VpnState.Disconnected)
        }
    }

    /**
     * Переподключение с новыми настройками, если VPN включён; отложенные вызовы в пределах
     * [delayMs] сливаются в один. [onlyIfRunning] — только при уже поднятом подключении.
     */
    fun restart(context: Context, delayMs: Long = 0L, onlyIfRunning: Boolean = false) {
        // Connected always qualifies, and Connecting only when `onlyIfRunning` is false. Calls
        // made within `delayMs` merge because each new job cancels the previous one while it is
        // still in `delay`. For example, two calls 200 ms apart with `delayMs` 500 end with only
        // the second connecting, 500 ms after it.
        synchronized(this) {
            val st = _state.value
            if (!(st is VpnState.Connected || (!onlyIfRunning && st == VpnState.Connecting))) return
            launch(context, delayMs)
        }
    }

    /** Выход из программы: ядро останавливается и прокси возвращается прямо здесь. */
    fun shutdownNow() {
        // The job is cancelled without waiting, and `release` is called directly. If the session's
        // own `release` runs at the same time, the lock serialises them and the second call finds
        // nothing to stop.
        synchronized(this) { job }?.cancel()
        release()
        _state.value = VpnState.Disconnected
    }

    // Новый сеанс начинается только после того, как предыдущий освободил ядро и прокси.
    private fun launch(context: Context, delayMs: Long) {
        // Always called while holding `synchronized(this)`.
        val previous = job
        // Connecting is set before the old job finishes. The old session then skips its final
        // state write because `job` no longer points to it.
        _state.value = VpnState.Connecting
        job = scope.launch {
            previous?.cancelAndJoin()
            delay(delayMs)
            // `coroutineContext[Job]` is this new job; `session` uses it for the "still current"
            // check.
            session(context.applicationContext, coroutineContext[Job])
        }
    }

    private suspend fun session(context: Context, self: Job?) {
        var failure: String? = null
        try {
            // Returns null on a normal end without failure, such as the admin prompt, which leads
            // to Disconnected rather than Failed.
            failure = connect(context)
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so the state update below is skipped and left to `stop` or
            // the next launch. The `finally` still releases.
            throw e
        } catch (e: Throwable) {
            AppLog.e("Не удалось запустить VPN", e)
            failure = Core.describeError(e)
            onError(e)
        } finally {
            // NonCancellable lets `release` finish even though the job is already cancelled.
            withContext(NonCancellable) { release() }
        }
        synchronized(this) {
            // Only the current job writes the final state. For example, a core crash with text "X"
            // gives Failed("X"), and a null failure gives Disconnected.
            if (job === self) _state.value = failure?.let { VpnState.Failed(it) } ?: VpnState.Disconnected
        }
    }

    /** Поднимает ядро и держит подключение, пока оно живо; возвращает причину падения. */
    private suspend fun connect(context: Context): String? {
        // With no selected server, nothing is started, and the text becomes the Failed reason.
        val profile = Store.selectedServer() ?: return "Сервер не выбран"
        val desktop = DesktopStore.settings.value
        val settings = Store.settings.value
        // TUN-адаптер в Windows создаётся только с правами администратора.
        if (desktop.mode == ConnectionMode.TUN && DesktopApp.isWindows && !Win.isAdmin) {
            // An admin request is emitted as an event instead of a failure; returning null ends in
            // Disconnected.
            _events.tryEmit(VpnEvent.NeedAdmin)
            return null
        }
        // Занятый сохранённый порт заменяем свободным.
        val socks = desktop.socksPort.takeIf { XrayProcess.portFree(it) } ?: XrayProcess.freePort()
        // The HTTP port must also differ from the chosen SOCKS port. For example, saved SOCKS 1080
        // is busy and replaced, and a saved HTTP port equal to that replacement is swapped for
        // another free port.
        val http = desktop.httpPort.takeIf { it != socks && XrayProcess.portFree(it) } ?: XrayProcess.freePort()
        // The metrics port is never saved and is taken fresh each session.
        val metricsPort = XrayProcess.freePort()
        val geo = Core.geoTags(context)
        // TUN config has no SOCKS or HTTP inbound, but both ports are still reported in `Running`.
        val config = when (desktop.mode) {
            ConnectionMode.PROXY -> DesktopConfig.proxy(
                ConfigBuilder.build(profile, settings, ConfigBuilder.Inbound.Socks(socks), geo), socks, http, metricsPort,
            )
            ConnectionMode.TUN -> DesktopConfig.tun(
                ConfigBuilder.build(profile, settings, ConfigBuilder.Inbound.Tun, geo),
                settings.ipv6, desktop.dnsLeakProtection, metricsPort,
            )
        }
        // The core is stored as soon as it starts, so `release` can stop it even if a later step
        // throws.
        val xray = XrayProcess.start(config).also { synchronized(resources) { core = it } }
        val metrics = XrayMetrics(metricsPort)
        // TUN skips the port check because its config opens no local SOCKS or HTTP listeners.
        val ready = metrics.awaitReady(xray, START_MS) &&
            (desktop.mode == ConnectionMode.TUN || awaitListening(xray, listOf(socks, http)))
        if (!ready) {
            // The core's own error takes priority over the generic timeout text.
            return xray.failure() ?: "Ядро не запустилось за ${START_MS / 1000} с"
        }
        if (desktop.mode == ConnectionMode.PROXY) {
            // The flag is set before enabling, so `release` still restores the proxy if `enable`
            // throws partway.
            synchronized(resources) { proxyOn = true }
            SystemProxy.enable(http)
        }
        // Отключение, пришедшее во время запуска, не должно смениться «Подключено».
        currentCoroutineContext().ensureActive()
        // `Running` is published only after the cancellation check, together with Connected.
        _running.value = Running(desktop.mode, socks, http, metricsPort)
        _state.value = VpnState.Connected(System.currentTimeMillis(), profile.id, profile.name)
        AppLog.i("Подключено к «${profile.name}» (${desktop.mode.title})")

        // Счётчики ядра раз в секунду, пока оно работает.
        var last = Traffic()
        // The loop ends when the core exits. Cancellation leaves it from inside `delay`.
        while (xray.alive) {
            delay(POLL_MS)
            // When metrics are unreadable, this poll is skipped and `last` stays as it was, so the
            // next speed covers two intervals.
            val out = metrics.outbound() ?: continue
            val up = out.values.sumOf { it.first }
            val down = out.values.sumOf { it.second }
            // Speed is the delta from the previous totals. For example, up going from 1000 to 3500
            // gives 2500. The first poll starts from zero, so its speed equals the totals. A
            // counter reset is clamped to 0 instead of a negative number.
            last = Traffic(up, down, (up - last.up).coerceAtLeast(0), (down - last.down).coerceAtLeast(0))
            _traffic.value = last
        }
        val line = xray.failure() ?: "Ядро остановилось"
        AppLog.w("Ядро остановилось: $line")
        return line
    }

    private suspend fun awaitListening(xray: XrayProcess, ports: List<Int>): Boolean {
        // A deadline in milliseconds from the monotonic clock, so changes to the wall clock do not
        // affect it.
        val deadline = System.nanoTime() / 1_000_000 + START_MS
        while (System.nanoTime() / 1_000_000 < deadline) {
            if (!xray.alive) return false
            // Checked every 100 ms. A dead core ends the wait at once with false.
            if (ports.all { XrayProcess.listening(it) }) return true
            delay(100)
        }
        return false
    }

    /**
     * Runs under the `resources` lock. Repeated calls are harmless: the proxy is restored only
     * while `proxyOn` is set, and the flows are reset to empty.
     */
    private fun release() = synchronized(resources) {
        core?.stop()
        core = null
        if (proxyOn) SystemProxy.restore()
        proxyOn = false
        _running.value = null
        _traffic.value = Traffic()
    }
}
