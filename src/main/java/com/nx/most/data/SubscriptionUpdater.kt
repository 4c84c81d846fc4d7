package com.nx.most.data

import android.content.Context
import android.text.format.DateUtils
import com.nx.most.AppLog
import com.nx.most.core.GeoFiles
import com.nx.most.core.Probe
import com.nx.most.vpn.VpnController
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * Обновление серверов из подписок. Обновления идут по одному под общим замком.
 */
object SubscriptionUpdater {

    /** Интервал обновления по умолчанию, в часах. */
    const val DEFAULT_INTERVAL_HOURS = 6

    /**
     * Serializes whole update batches, so two callers never interleave server replacement,
     * subscription edits and the tunnel restart.
     */
    private val lock = Mutex()

    /**
     * Нужно ли обновить подписку. Интервал — из подписки, иначе 6 ч; пределы — от 1 часа до 30 суток.
     */
    fun isStale(sub: Subscription, now: Long = System.currentTimeMillis()): Boolean {
        // The interval is clamped to 1..720 hours; for example, 0 becomes 1 hour and 1000 becomes
        // 720 hours (30 days).
        val intervalHours = (sub.updateIntervalHours ?: DEFAULT_INTERVAL_HOURS).coerceIn(1, 720)
        // The interval is converted to milliseconds in Long; for 6 hours that is 21,600,000 ms.
        return now - sub.updatedAt > intervalHours * DateUtils.HOUR_IN_MILLIS
    }

    /**
     * Итог пачки обновлений. [failed] — сбой каждой подписки отдельно: ошибка одной подписки
     * не прерывает весь цикл.
     */
    class Outcome(
        val servers: Int,
        val insecure: Int,
        val failed: List<Pair<Subscription, String>>,
        /** Активный happ-routing сменил правила. */
        val routingChanged: Boolean,
        /** Действующие правила после обновления. */
        val routingAfter: HappRouting.Profile?,
        val lostSelection: String? = null,
    )

    /** Действующие сейчас правила маршрутизации. */
    fun activeRouting(): ProviderRouting.Active? = ProviderRouting.active(
        settings = Store.settings.value,
        server = Store.selectedServer(),
        subscriptions = Store.subscriptions.value,
    )

    /**
     * Обновить подписки с указанными [ids]. Подписки, которых уже нет в [Store], пропускаются.
     */
    suspend fun update(context: Context, ids: List<String>): Outcome = lock.withLock {
        /**
         * The routing is captured before any server replacement so it can be compared after the
         * batch.
         */
        val before = activeRouting()?.profile
        var servers = 0
        var insecure = 0
        var changed = false
        var lostSelection: String? = null
        val failed = ArrayList<Pair<Subscription, String>>()
        for (id in ids) {
            // The subscription is looked up again on each step, so ids deleted meanwhile are
            // skipped and never counted as failed.
            val sub = Store.subscriptions.value.firstOrNull { it.id == id } ?: continue
            try {
                val result = fetch(context, sub)
                val replaced = Store.replaceSubscriptionServers(sub.id, result.servers)
                // Keeps the first lost selection in the batch; later replacements do not overwrite
                // it.
                lostSelection = lostSelection ?: replaced.lostSelection
                changed = true
                Store.updateSubscriptions { list ->
                    list.map {
                        // Only the updated subscription is copied; a blank title keeps the old
                        // name, and error is cleared on success.
                        if (it.id != id) it
                        else it.copy(
                            name = result.title?.takeIf { name -> name.isNotBlank() } ?: it.name,
                            updatedAt = System.currentTimeMillis(),
                            upload = result.upload,
                            download = result.download,
                            total = result.total,
                            expire = result.expire,
                            lastError = null,
                            announce = result.announce,
                            supportUrl = result.supportUrl,
                            webPageUrl = result.webPageUrl,
                            routing = result.routing,
                            updateIntervalHours = result.updateIntervalHours,
                        )
                    }
                }
                servers += result.servers.size
                insecure += result.servers.count { it.needsPin }
                AppLog.i("Подписка «${result.title?.takeIf { it.isNotBlank() } ?: sub.name}» обновлена: " +
                    "серверов — ${result.servers.size}")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it stops the whole batch instead of being recorded
                // as one subscription's failure.
                throw e
            } catch (e: Exception) {
                // The reason falls back to the exception class name when there is no message, so
                // the stored error is never null.
                val reason = e.message ?: e.javaClass.simpleName
                Store.updateSubscriptions { list ->
                    list.map { if (it.id == id) it.copy(lastError = reason) else it }
                }
                failed += sub to reason
                AppLog.w("Подписка «${sub.name}» не обновилась: $reason")
            }
        }
        val after = activeRouting()?.profile
        /**
         * With no rules after the update, a change means rules existed before; otherwise the rules
         * are compared against the previous profile, which may be null.
         */
        val routingChanged = if (after == null) before != null else !after.sameRules(before)
        if (routingChanged) {
            if (after != null) AppLog.i("Провайдер прислал новые правила маршрутизации «${after.name}»")
            else AppLog.i("Правила маршрутизации провайдера убраны")
        }
        // Перезапускаем туннель только если хотя бы одна подписка обновилась.
        if (changed) VpnController.restart(context, 600)
        /**
         * The counters include only subscriptions that were fetched successfully.
         */
        return Outcome(servers, insecure, failed, routingChanged, after, lostSelection)
    }

    /**
     * Скачать подписку. Сначала напрямую; при сетевой ошибке — через выбранный сервер,
     * если это разрешено в настройках.
     */
    private suspend fun fetch(context: Context, sub: Subscription): SubscriptionFetcher.Result {
        val settings = Store.settings.value
        val networkError = try {
            // A successful direct fetch returns from the whole function; only a FetchException
            // falls through to the retry path.
            return SubscriptionFetcher.fetch(sub.url, sub.id, settings)
        } catch (e: SubscriptionFetcher.FetchException) {
            e
        }
        val selected = Store.selectedServer()
        // Retries through the selected server only for network failures, when the setting allows
        // it and a server is selected; otherwise the direct error is rethrown.
        if (!networkError.network || !settings.subscriptionsViaServer || selected == null) throw networkError
        AppLog.i("Подписка «${sub.name}» напрямую не скачалась (${networkError.message}) — повтор через сервер «${selected.displayName}»")
        return try {
            Probe.withProxy(context, selected) { transport ->
                SubscriptionFetcher.fetch(sub.url, sub.id, settings, transport)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.w("Через сервер подписка тоже не скачалась: ${e.message ?: e.javaClass.simpleName}")
            // If the proxied retry also fails, the caller gets the original direct error, not the
            // retry's.
            throw networkError
        }
    }

    fun remapIds(ids: Set<String>, old: List<ServerProfile>, fresh: List<ServerProfile>): Set<String> =
        Store.remapIds(ids, old, fresh)

    /**
     * Докачать geo-файлы для действующих правил маршрутизации и перезапустить VPN.
     */
    suspend fun applyRouting(context: Context) {
        // Скачаем geo-файлы, нужные действующим правилам.
        activeRouting()?.let { GeoSources.forProfile(it.profile) }
            ?.takeIf { it.isNotEmpty() }
            ?.let { GeoFiles.ensure(context, it, false) }
        // The restart runs even when no geo files were needed.
        VpnController.restart(context, 600)
    }

    /** Убрать geo-файлы, на которые больше ничто не ссылается. */
    fun pruneGeo(context: Context) {
        GeoFiles.prune(context) {
            // Правила берём из импортированных настроек и из текущих подписок; основные источники не учитываются.
            val profiles = listOfNotNull(Store.settings.value.importedRouting) +
                Store.subscriptions.value.mapNotNull { it.routing }
            // Unparsable routing strings are dropped, so their files are not kept.
            profiles.mapNotNull { HappRouting.parse(it) }.flatMap { GeoSources.forProfile(it) }
                .filterNot { it.main }.map { it.file }.toHashSet()
        }
    }

}


/**
 * Нужен ли пин: сервер разрешает небезопасное соединение, а SHA-256 сертификата не задан.
 */
val ServerProfile.needsPin: Boolean
    get() = allowInsecure && pinnedPeerCertSha256.isBlank()
