package com.nx.most.bg

import android.content.Context
import android.util.Log
import com.nx.most.AppLog
import com.nx.most.data.AppSettings
import com.nx.most.data.Store
import com.nx.most.data.SubscriptionAlerts
import com.nx.most.data.SubscriptionUpdater
import com.nx.most.desktop.Notifications
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Фоновое обновление подписок: раз в час, с задержкой первого запуска после
 * старта, без системного планировщика — корутина в скоупе процесса, которая
 * живёт ровно пока жив процесс.
 *
 * Два независимых дела за один тик, каждое гейтится своим переключателем.
 */
class SubscriptionJob private constructor() {
    companion object {
        private const val TAG = "MostJob"

        /**
         * 60 * 60 * 1000 = 3,600,000 ms, one hour. FIRST_DELAY is 120,000 ms, two minutes.
         */
        private const val PERIOD = 60 * 60 * 1000L
        private const val FIRST_DELAY = 2 * 60 * 1000L

        /**
         * With SupervisorJob, a failed child does not cancel the scope, so a later schedule can
         * still launch.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private var job: Job? = null

        /**
         * Идемпотентно: если всё выключено и выполняться нечему — отменяет уже
         * идущий цикл и больше ничего не планирует; если цикл уже идёт — ничего
         * не делает. По умолчанию берёт текущие настройки из Store.
         */
        @Synchronized
        fun schedule(context: Context, s: AppSettings = Store.settings.value) {
            val enabled = s.backgroundUpdate || s.subscriptionAlerts
            if (!enabled) {
                job?.cancel()
                job = null
                return
            }
            // A second call while the loop runs is a no-op. Setting changes still apply because
            // runOnce rereads Store.settings on every tick.
            if (job?.isActive == true) return
            // The loop outlives any caller, so it keeps only the application context, never an
            // Activity.
            val app = context.applicationContext
            job = scope.launch {
                delay(FIRST_DELAY)
                while (isActive) {
                    try {
                        runOnce(app)
                    } catch (e: Throwable) {
                        Log.w(TAG, "run", e)
                    }
                    delay(PERIOD)
                }
            }
        }

        /**
         * Один тик: обновляет устаревшие подписки (если включено фоновое
         * обновление), проверяет напоминания (если они включены) и сбрасывает
         * Store на диск.
         */
        internal suspend fun runOnce(context: Context) {
            val app = context.applicationContext
            // The setting is read on each tick, not captured at schedule time.
            if (Store.settings.value.backgroundUpdate) {
                val stale = Store.subscriptions.value.filter { SubscriptionUpdater.isStale(it) }
                if (stale.isNotEmpty()) {
                    AppLog.i("Фоновое обновление: " + stale.joinToString { "«${it.name}»" })
                    val r = SubscriptionUpdater.update(app, stale.map { it.id })
                    if (r.routingChanged) SubscriptionUpdater.applyRouting(app)
                    SubscriptionUpdater.pruneGeo(app)
                }
            }
            if (Store.settings.value.subscriptionAlerts) {
                checkAlerts(app, System.currentTimeMillis())
            }
            Store.flushNow()
        }

        /**
         * Сверяет состояния подписок с прошлым сохранённым срезом и шлёт
         * уведомления, когда это разрешает SubscriptionAlerts.shouldNotify.
         * Состояние лежит отдельным файлом; факт отправки передаётся в
         * nextStored. Файл чистится заодно: оставляем только живые подписки.
         */
        @Synchronized
        internal fun checkAlerts(context: Context, now: Long) {
            val file = File(context.filesDir, "alerts.json")
            // A missing or unreadable file becomes an empty map. All earlier state is lost, and
            // shouldNotify sees every kind with no previous value.
            val stored = runCatching {
                if (file.isFile) {
                    json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), file.readText())
                } else emptyMap()
            }.getOrDefault(emptyMap()).toMutableMap()

            val subs = Store.subscriptions.value
            for (s in subs) {
                for (st in SubscriptionAlerts.states(s, now)) {
                    val key = SubscriptionAlerts.key(st.kind, s.id)
                    val prev = SubscriptionAlerts.decode(st.kind, stored[key])
                    var notified = false
                    if (SubscriptionAlerts.shouldNotify(prev, st)) {
                        val m = SubscriptionAlerts.message(s, st, now)
                        notified = Notifications.show(m.title, m.text)
                        if (notified) AppLog.i("Напоминание: ${m.title} — ${m.text}")
                    }
                    // nextStored runs even when nothing was shown. A null result drops the key.
                    val next = SubscriptionAlerts.nextStored(prev, st, notified)
                    if (next == null) stored.remove(key) else stored[key] = SubscriptionAlerts.encode(next)
                }
            }
            val ids = subs.mapTo(HashSet()) { it.id }
            // Only the text after the first ':' is matched against live ids. A key with no ':' is
            // compared whole, so it is kept only if it equals an id.
            stored.keys.removeAll { it.substringAfter(':') !in ids }

            // A failed write is ignored. The next tick reads the old file and may notify again.
            runCatching { file.writeText(json.encodeToString(MapSerializer(String.serializer(), String.serializer()), stored)) }
        }

        private val json = Json { ignoreUnknownKeys = true }
    }
}
