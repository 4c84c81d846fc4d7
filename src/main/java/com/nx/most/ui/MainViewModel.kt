/*
 * Backs the main screen: it re-exposes the shared store and VPN controller flows and turns user
 * actions into store updates, subscription refreshes, latency tests and VPN restarts. Pasted or
 * opened text first goes through describeImport, which builds a confirmation dialog, and
 * confirmImport then hands the same text to importText, which follows the same decision order.
 * Every change that can affect routing rules ends in syncRouting, which downloads the geo files
 * the active profile needs and restarts the VPN. routingInfo recomputes the rules summary from
 * settings, servers, subscriptions and geo tags. Deletions are followed by favourite cleanup and a
 * reconnect check, and one-shot texts for the user go out through messages.
 */
package com.nx.most.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.PersistableBundle
import androidx.core.net.toUri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nx.most.AppLog
import com.nx.most.CrashLog
import com.nx.most.bg.SubscriptionJob
import com.nx.most.core.Core
import com.nx.most.core.GeoFiles
import com.nx.most.data.AppSettings
import com.nx.most.data.GeoSources
import com.nx.most.data.GeoTags
import com.nx.most.data.HappRouting
import com.nx.most.data.LinkParser
import com.nx.most.data.LogLevel
import com.nx.most.data.ProviderRouting
import com.nx.most.data.ServerProfile
import com.nx.most.data.Store
import com.nx.most.data.Subscription
import com.nx.most.data.SubscriptionClient
import com.nx.most.data.SubscriptionUpdater
import com.nx.most.data.displayName
import com.nx.most.data.needsPin
import com.nx.most.data.protocolLabel
import com.nx.most.util.plural
import com.nx.most.util.serversCount
import com.nx.most.vpn.Protection
import com.nx.most.vpn.Traffic
import com.nx.most.vpn.VpnController
import com.nx.most.vpn.VpnState
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class MainViewModel(app: Application) : AndroidViewModel(app) {

    val servers: StateFlow<List<ServerProfile>> = Store.servers
    val subscriptions: StateFlow<List<Subscription>> = Store.subscriptions
    val settings: StateFlow<AppSettings> = Store.settings
    val latencies: StateFlow<Map<String, Int>> = Store.latencies
    val vpnState: StateFlow<VpnState> = VpnController.state
    val protection: StateFlow<Protection> = VpnController.protection
    val traffic: StateFlow<Traffic> = VpnController.traffic

    /**
     * Has no replay and room for 8 extra items, so a message emitted while nobody collects is
     * lost, and one emitted while 8 are still unconsumed is dropped by tryEmit.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages

    /**
     * Stays true while at least one refresh coroutine is running; it is driven by the
     * activeRefreshes counter in refresh.
     */
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /**
     * Ids of servers whose measurement is queued or running; test skips ids already here, so the
     * same server is never measured twice at once.
     */
    private val _testing = MutableStateFlow<Set<String>>(emptySet())
    val testing: StateFlow<Set<String>> = _testing.asStateFlow()

    // Сколько измерений запущено в текущей пачке — для счётчика «N / M».
    private val _testTotal = MutableStateFlow(0)
    val testTotal: StateFlow<Int> = _testTotal.asStateFlow()

    // Отдельный Job на пачку: можно отменить измерения, не трогая обновление подписок.
    private var testBatch = SupervisorJob(viewModelScope.coroutineContext[Job])

    private val _coreVersion = MutableStateFlow(Core.VERSION)
    val coreVersion: StateFlow<String> = _coreVersion.asStateFlow()

    /** Незакрытый отчёт о прошлом аварийном завершении. */
    val crashReport: StateFlow<CrashLog.Report?> = CrashLog.report

    /** Геотеги; участвуют в расчёте [routingInfo]. */
    internal val _geo = MutableStateFlow<GeoTags?>(null)
    /**
     * Read-only view of _geo, which feeds the routingInfo computation below.
     */
    val geo: StateFlow<GeoTags?> = _geo.asStateFlow()

    // Ограничиваем параллельные проверки доступности узлов.
    private val reachLimit = Semaphore(permits = 24)

    /** Ограничитель параллельных реальных измерений. */
    private val pingLimit = Semaphore(permits = 16)

    /**
     * Runs once per ViewModel instance, so the staleness check and the routing sync happen each
     * time the screen's model is created.
     */
    init {
        // Хранилище открывает хост (Main.kt) до создания модели; чтение Store.subscriptions выше
        // уже дождалось загрузки, так что список подписок здесь полный.
        // Подтягиваем подписки, которые давно не обновлялись — тихо, без спама уведомлениями.
        val due = subscriptions.value.filter { SubscriptionUpdater.isStale(it) }
        // quiet = true suppresses per-subscription error messages and the final summary, but not
        // the notice about a lost selected server.
        if (due.isNotEmpty()) refresh(due.map { it.id }, quiet = true)

        // restart = false means syncRouting reconnects only if it actually downloaded new geo
        // files.
        syncRouting(restart = false, quiet = true)
        // Диск трогаем не на главном потоке.
        viewModelScope.launch(Dispatchers.IO) { watchGeo(getApplication()) }
    }

    /**
     * Non-null while the import confirmation dialog is shown; confirmImport and cancelImport both
     * clear it.
     */
    private val _pendingImport = MutableStateFlow<PendingImport?>(null)
    val pendingImport: StateFlow<PendingImport?> = _pendingImport.asStateFlow()

    /** Вкладка, на которую нужно перейти. */
    private val _openTab = MutableStateFlow<Tab?>(null)
    /**
     * Consumers reset it with requestTab(null) after navigating, so the same tab can be requested
     * again.
     */
    val openTab: StateFlow<Tab?> = _openTab.asStateFlow()

    /** Состояние правил маршрутизации; пересчитывается только при изменении [RoutingKey]. */
    val routingInfo: StateFlow<RoutingInfo> = combine(
        settings, servers, subscriptions, geo,
    ) { s, srv, subs, geoTags -> routingKey(s, srv, subs, geoTags) }
        .distinctUntilChanged()
        .map(::routingInfoOf)
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.Eagerly, RoutingInfo())

    /**
     * Also guards updateGeo against starting a second forced download while one is in progress.
     */
    val geoStatus: StateFlow<GeoFiles.Status> = GeoFiles.status

    // Сколько обновлений подписок идёт сейчас одновременно.
    private var activeRefreshes = 0

    // id, проверенные в текущей пачке — для итоговой строки журнала.
    private val batchIds = LinkedHashSet<String>()

    /**
     * Fire-and-forget: the return value of tryEmit is ignored, so a full buffer silently drops the
     * text.
     */
    fun message(text: String) {
        _messages.tryEmit(text)
    }

    /**
     * Внешний импорт: если понятно, что изменится, сперва спрашиваем подтверждение,
     * иначе импортируем сразу.
     */
    fun requestExternalImport(raw: String) {
        // Trimmed here so that the dialog and the later import see exactly the same text.
        val text = raw.trim()
        val pending = describeImport(text)
        // null means there is nothing worth confirming, including cases importText will reject
        // with its own message, so those run at once.
        if (pending == null) importText(text) else _pendingImport.value = pending
    }

    fun confirmImport() {
        // Clearing before importing keeps a second confirm tap from importing the same text twice.
        val pending = _pendingImport.value ?: return
        _pendingImport.value = null
        importText(pending.text)
    }

    fun cancelImport() {
        _pendingImport.value = null
    }

    /** Всё, от чего зависит [routingInfo]. */
    internal data class RoutingKey(
        val imported: String?,
        val enabled: Boolean,
        val subscription: Subscription?,
        val geo: GeoTags?,
    )

    /** Короткое описание того, что случится по ссылке — показывается в диалоге импорта. */
    private fun describeImport(text: String): PendingImport? {
        /**
         * Blank text falls through to importText, which reports an empty clipboard.
         */
        if (text.isEmpty()) return null
        /**
         * Single-line text is checked against the routing, subscription and encrypted prefixes;
         * multi-line text always goes on to server parsing.
         */
        val single = text.lines().size == 1
        val lines = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        var title: String? = null
        var confirm = "Добавить"

        // Ссылка на правила может стоять в любой строке вставки, рядом с серверами.
        val profileLink = text.lineSequence().map { it.trim() }.firstOrNull(HappRouting::isLink)
        /**
         * Only the first line that is a routing link is described; importText also uses just that
         * one.
         */
        if (profileLink != null) {
            // An "off" link clears both provider routing and the imported profile in
            // importRouting, so the dialog promises that all traffic goes via VPN.
            if (HappRouting.isOff(profileLink)) {
                title = "Выключить правила маршрутизации?"
                confirm = "Выключить"
                lines += "Правила провайдера перестанут действовать — ${allViaVpn(settings.value, true)}"
            } else {
                // If parsing fails, title stays null, and for a single line the dialog is skipped
                // so importText can show its parse error.
                HappRouting.parse(profileLink)?.let { profile ->
                    title = "Заменить правила маршрутизации?"
                    lines += "Профиль «${profile.name}» заменит текущие правила, VPN переподключится"
                    lines += "Правил: напрямую — ${profile.directSites.size + profile.directIp.size}, " +
                        "через VPN — ${profile.proxySites.size + profile.proxyIp.size}, " +
                        "блокировать — ${profile.blockSites.size + profile.blockIp.size}"
                    // Without globalProxy, traffic matching no rule goes direct, so the user is
                    // warned before accepting.
                    if (!profile.globalProxy) warnings += "Всё, кроме перечисленного в правилах, " +
                        "пойдёт напрямую, мимо VPN"
                    profile.dns.remote?.let { lines += "DNS через VPN: ${it.text}" }
                    profile.dns.domestic?.let { lines += "DNS для сайтов напрямую: ${it.text}" }
                    // Lists hosts of the profile's non-main geo sources; they are fetched outside
                    // the tunnel, as the warning says.
                    val base = GeoSources.forProfile(profile).filterNot(GeoSources.Source::main)
                        .mapNotNull { it.url.toUri().host }.distinct()
                    if (base.isNotEmpty()) warnings += "Геобазы скачаются напрямую, мимо VPN, с " +
                        base.joinToString()
                }
            }
            // A single-line routing link has nothing else to describe, so the dialog is complete
            // here.
            if (single) {
                // The inner return null means a routing link that failed to parse skips the dialog
                // entirely.
                return PendingImport(text, title ?: return null, lines,
                    warnings.joinToString("\n").ifEmpty { null }, confirm)
            }
        }

        if (single && text.startsWith("happ://add/", ignoreCase = true)) {
            // Same handling as importText, which passes the same decoded string to
            // addSubscription.
            return describeSubscription(Uri.decode(text.substring(11)))
        }

        /**
         * No dialog: importText explains that such links cannot be opened here.
         */
        if (single && text.startsWith("happ://crypt", ignoreCase = true)) return null

        if (single && (text.startsWith("https://", true) || text.startsWith("http://", true))) {
            return describeSubscription(text)
        }

        /**
         * Uses freshServers so the dialog counts only servers that importText would actually add.
         */
        val servers = LinkParser.parseMany(text)
            .let { parsed -> freshServers(parsed) }
        /**
         * Names up to three servers and summarises the rest; e.g. 5 new servers show three names
         * plus " и ещё 2".
         */
        if (servers.isNotEmpty()) {
            lines += if (servers.size == 1) {
                val s = servers.first()
                "Сервер «${s.displayName}» (${s.protocolLabel}, ${s.address})"
            } else {
                "${servers.size.serversCount()}: " +
                    servers.take(3).joinToString { "«${it.displayName}» (${it.protocolLabel}, " +
                        "${it.address})" } +
                    if (servers.size > 3) " и ещё ${servers.size - 3}" else ""
            }
            // Mirrors importText, which selects the first new server only when the current
            // selection is missing from the list.
            if (this.servers.value.none { it.id == settings.value.selectedId }) {
                lines += if (servers.size == 1) "Он станет выбранным для подключения"
                else "Первый из них станет выбранным для подключения"
            }
        }
        /**
         * With no new servers the dialog exists only if a routing link was described; otherwise
         * null lets importText report "already added" or "not found".
         */
        val heading = if (servers.isEmpty()) title ?: return null
            else if (title != null) {
                confirm = "Применить"
                "Применить ссылки?"
            }
            else if (servers.size == 1) "Добавить сервер?" else "Добавить серверы?"
        /**
         * Warnings are joined into one block, or null when there are none, so the dialog can hide
         * the warning area.
         */
        return PendingImport(text, heading, lines, warnings.joinToString("\n").ifEmpty { null }, confirm)
    }

    /**
     * Returns null for non-http(s) text so that addSubscription reports the bad prefix itself.
     */
    private fun describeSubscription(url: String): PendingImport? {
        val link = url.trim()
        if (!link.startsWith("https://", true) && !link.startsWith("http://", true)) return null
        // Falls back to the first 60 characters when the URL has no parsable host.
        val host = link.toUri().host ?: link.take(60)
        // Та же подписка повторно — спрашивать не о чем: пользователь явно попросил обновить.
        subscriptions.value.firstOrNull { it.url == link }?.let {
            // Matching is by exact trimmed URL, the same test addSubscription uses to decide on
            // refresh instead of adding.
            return PendingImport(link, "Обновить подписку?",
                listOf("Подписка «${it.name}» уже добавлена — список серверов обновится"),
                null, "Обновить")
        }
        // Plain-http subscriptions get a warning because the server list travels unencrypted.
        val warning = if (link.startsWith("http://", true))
            "Ссылка без шифрования (http://): посредник может подменить список серверов"
        else null
        // Confirming leads to addSubscription, which saves the subscription and refreshes it at
        // once.
        return PendingImport(link, "Добавить подписку?",
            listOf("Адрес: $host", "Список серверов скачается сразу, напрямую, мимо VPN"),
            warning, "Добавить")
    }

    /**
     * Drops parsed servers that duplicate manually added ones, compared by their link string.
     */
    private fun freshServers(parsed: List<ServerProfile>): List<ServerProfile> {
        // Only servers without a subscriptionId count, so a link that also appears in a
        // subscription is still added as a manual server.
        val known = servers.value.filter { it.subscriptionId == null }.mapTo(HashSet()) { it.link }
        // Servers with an empty link cannot be compared and are always kept.
        return parsed.filter { it.link.isEmpty() || it.link !in known }
    }

    /**
     * Selecting the server that is already selected does nothing and causes no reconnect.
     */
    fun select(id: String) {
        if (Store.selectedServer()?.id == id) return
        Store.updateSettings { it.copy(selectedId = id) }
        // Called after the setting is written.
        VpnController.restart(getApplication())
    }

    /**
     * Changes settings and, when applyToVpn is set, restarts the VPN after delayMs, but only if
     * the result differs from the previous settings.
     */
    fun updateSettings(applyToVpn: Boolean, delayMs: Long = 0L, transform: (AppSettings) -> AppSettings) {
        val before = settings.value
        Store.updateSettings(transform)
        // Equality check means a transform that returns equal settings causes no reconnect.
        if (applyToVpn && settings.value != before) {
            VpnController.restart(getApplication(), delayMs)
        }
    }

    /**
     * Toggles the id in the favourite set and announces the change if the server still exists.
     */
    fun toggleFavorite(id: String) {
        // Read before the update so the message describes the direction of this toggle.
        val wasFavorite = id in settings.value.favoriteIds
        Store.updateSettings { s ->
            s.copy(favoriteIds = if (wasFavorite) s.favoriteIds - id else s.favoriteIds + id)
        }
        servers.value.firstOrNull { it.id == id }?.let {
            message(if (wasFavorite) "«${it.displayName}» убран из избранного"
                    else "«${it.displayName}» в избранном")
        }
    }

    /**
     * The key is a group id; deleteSubscription removes a subscription's id from this set, so
     * subscription ids are used as keys.
     */
    fun toggleGroup(key: String) {
        Store.updateSettings { s ->
            s.copy(collapsedGroups = if (key in s.collapsedGroups) s.collapsedGroups - key
                                     else s.collapsedGroups + key)
        }
    }

    /**
     * Снимает импортированный профиль маршрутизации и пересобирает правила.
     */
    fun removeImportedRouting() {
        // Nothing to remove, so no prune, restart or message.
        if (settings.value.importedRouting == null) return
        Store.updateSettings { it.copy(importedRouting = null) }
        pruneGeo()
        // Order matters: the setting is cleared and unused geo files pruned before the rules are
        // rebuilt and the VPN restarted.
        syncRouting(restart = true)
        message("Профиль маршрутизации удалён")
    }

    /** Ручной импорт ссылки на правила маршрутизации. */
    private fun importRouting(link: String) {
        // An "off" link disables provider routing and drops any imported profile in one settings
        // update.
        if (HappRouting.isOff(link)) {
            // Both fields are cleared together, so no imported profile remains that could be
            // re-enabled by turning provider routing back on.
            Store.updateSettings { it.copy(providerRouting = false, importedRouting = null) }
            pruneGeo()
            syncRouting(restart = true)
            message("Правила маршрутизации выключены — ${allViaVpn(settings.value)}")
            return
        }
        // A link that is recognised but does not parse leaves settings untouched.
        val profile = HappRouting.parse(link)

        if (profile == null) {
            message("Не удалось прочитать профиль маршрутизации")
            return
        }
        // Importing a profile also turns provider routing on, and the trimmed link itself is what
        // gets stored.
        Store.updateSettings { it.copy(providerRouting = true, importedRouting = link.trim()) }
        AppLog.i("Добавлен профиль маршрутизации «${profile.name}»")
        pruneGeo()
        // Checked before syncRouting starts downloading, so the message can say the provider's geo
        // files are being fetched.
        val missing = GeoFiles.missing(getApplication(), GeoSources.forProfile(profile)).isNotEmpty()
        message(
            "Правила маршрутизации «${profile.name}» добавлены" +
                if (missing) " · скачиваются геобазы провайдера" else "",
        )
        // Launches the download of missing geo files and then restarts the VPN.
        syncRouting(restart = true)
    }

    /** Удаляет геобазы, которые больше не нужны. */
    private fun pruneGeo() {
        // Shared by every path that removes servers, subscriptions or routing profiles.
        SubscriptionUpdater.pruneGeo(getApplication())
    }

    /**
     * Imports pasted or confirmed text: a routing link from any line, then either one subscription
     * link or any number of server links.
     */
    fun importText(raw: String) {
        val text = raw.trim()
        // Empty after trimming is reported as an empty clipboard.
        if (text.isEmpty()) {
            message("Буфер обмена пуст")
            return
        }
        // Multi-line text may mix a routing link with server links; single-line text is matched
        // against one prefix at a time.
        val single = text.lines().size == 1

        // Ссылка на правила может лежать в любой строке рядом с серверами — импортируем всё сразу.
        val profileLink = text.lineSequence().map { it.trim() }.firstOrNull(HappRouting::isLink)
        // The routing link is applied first, and for multi-line text the other lines are still
        // parsed as servers.
        if (profileLink != null) {
            importRouting(profileLink)
            // A single-line routing link is the whole import.
            if (single) return
        }

        if (single && text.startsWith("happ://add/", ignoreCase = true)) {
            addSubscription(Uri.decode(text.substring(11)), null)
            return
        }

        if (single && text.startsWith("happ://crypt", ignoreCase = true)) {
            message("Ссылка happ://crypt зашифрована, открыть её может только Happ. " +
                "Возьмите у провайдера обычную ссылку подписки (https://…) — " +
                "в личном кабинете или боте")
            return
        }

        // Any other single http(s) line is treated as a subscription URL.
        if (single && (text.startsWith("https://", true) || text.startsWith("http://", true))) {
            addSubscription(text, null)
            return
        }

        // If the text held only a routing link, parsing yields nothing and no extra "not found"
        // message is shown.
        val parsed = LinkParser.parseMany(text)
        if (parsed.isEmpty()) {
            if (profileLink == null) message("Не найдено поддерживаемых ссылок")
            return
        }

        // If every parsed server is already present, nothing is written.
        val fresh = freshServers(parsed)
        if (fresh.isEmpty()) {
            message("Эти серверы уже добавлены")
            return
        }
        // New servers are appended after the existing ones.
        Store.updateServers { it + fresh }
        // Checked after the append: if the selected id points to no server, the first newly added
        // one is selected.
        if (servers.value.none { it.id == settings.value.selectedId }) {
            Store.updateSettings { it.copy(selectedId = fresh.first().id) }
        }
        // Counts new servers that need a certificate pin, which adds a note to the message; "у
        // него" is used for a single server.
        val insecure = fresh.count { it.needsPin }
        message(
            (if (fresh.size == 1) "Добавлен сервер «${fresh.first().displayName}»"
            else "Добавлено: ${fresh.size.serversCount()}") +
                insecureNote(insecure, if (fresh.size == 1) "у него" else null),
        )
    }

    /**
     * Примечание о серверах с allowInsecure: ядро всё равно проверяет сертификат.
     */
    private fun insecureNote(n: Int, whose: String? = null): String {
        // No note when no server needs it, so the message is left unchanged.
        if (n == 0) return ""
        // Without an explicit owner, a plural phrase is built from n, e.g. 3 gives "у 3
        // серверов"-style text from plural.
        val who = whose ?: "у ${plural(n, "сервера", "серверов", "серверов")}"
        return " · $who стоит allowInsecure, а ядро Xray 26 всегда проверяет сертификат: " +
            "если он самоподписанный, попросите у провайдера ссылку с отпечатком (pinSHA256)"
    }

    /**
     * Adds a subscription by URL, or refreshes it if the same trimmed URL already exists.
     */
    fun addSubscription(url: String, name: String?) {
        val clean = url.trim()
        if (!clean.startsWith("https://", ignoreCase = true) &&
            !clean.startsWith("http://", ignoreCase = true)) {
            message("Ссылка подписки должна начинаться с https:// или http://")
            return
        }
        // A duplicate URL triggers a visible refresh instead of a second entry.
        subscriptions.value.find { it.url == clean }?.let { existing ->
            message("Подписка уже добавлена — обновляю")
            refresh(listOf(existing.id), quiet = false)
            return
        }
        // The name is the trimmed non-blank argument, else the URL host, else a fixed fallback;
        // the id is a random UUID.
        val sub = Subscription(
            id = UUID.randomUUID().toString(),
            name = name?.trim()?.takeIf { it.isNotEmpty() }
                ?: clean.toUri().host ?: "Подписка",
            url = clean,
        )
        // Saved before fetching, so the refresh below can find it by id.
        Store.updateSubscriptions { it + sub }
        refresh(listOf(sub.id), quiet = false, added = true)
    }

    /**
     * Refreshes every subscription with visible results, or says there is nothing to refresh.
     */
    fun refreshAll() {
        if (subscriptions.value.isEmpty()) {
            message("Нет подписок для обновления")
            return
        }
        refresh(subscriptions.value.map { it.id }, quiet = false)
    }

    /**
     * Visible refresh of one subscription.
     */
    fun refreshOne(id: String) = refresh(listOf(id), quiet = false)

    /**
     * Each call runs in its own coroutine; overlapping calls share the refreshing flag through the
     * activeRefreshes counter.
     */
    private fun refresh(ids: List<String>, quiet: Boolean, added: Boolean = false) {
        viewModelScope.launch {
            // Changed only inside viewModelScope coroutines, which run on the main dispatcher, so
            // overlapping refreshes update it one at a time; e.g. two running and one finishing
            // leaves 1, and refreshing stays true.
            activeRefreshes++
            _refreshing.value = true
            try {
                refreshNow(ids, quiet, added)
            } finally {
                // In finally, so a failed or cancelled refresh still lowers the count and can
                // clear the flag.
                activeRefreshes--
                _refreshing.value = activeRefreshes > 0
            }
        }
    }

    /**
     * Runs the subscription update, then reports failures, a lost selection and routing changes,
     * and finally prunes geo files.
     */
    private suspend fun refreshNow(ids: List<String>, quiet: Boolean, added: Boolean) {
        val result = SubscriptionUpdater.update(getApplication(), ids)
        // Per-subscription errors are shown only for visible refreshes.
        if (!quiet) {
            result.failed.forEach { (sub, err) -> message("«${sub.name}»: $err") }
        }
        // Always reported, even when quiet, with the newly selected server's name if there is one.
        result.lostSelection?.let { lostId ->
            val now = Store.selectedServer()
            message("Сервера «$lostId» больше нет в подписке" +
                (now?.let { " — выбран «${it.displayName}»" } ?: ""))
        }
        // Routing from a subscription changed, so geo files are synced and the VPN restarted, with
        // the same quietness.
        if (result.routingChanged) syncRouting(restart = true, quiet = quiet)
        // Runs after the routing sync is launched, whatever the result.
        pruneGeo()

        // The summary appears only for visible refreshes with no failures; failures already
        // produced their own messages.
        if (!quiet && result.failed.isEmpty()) {
            val rules = result.routingChanged && result.routingAfter != null
            // Looks up the first id, which is the new subscription when added is true, to warn
            // about an unencrypted link.
            val http = added && subscriptions.value.find { it.id == ids.firstOrNull() }
                ?.url?.startsWith("http://", ignoreCase = true) == true
            message(
                if (added) "Подписка добавлена: ${result.servers.serversCount()}" +
                    (if (rules) " и правила маршрутизации" else "") +
                    (if (http) " · ссылка без шифрования (http://): " +
                        "список серверов могут подменить" else "") +
                    insecureNote(result.insecure)
                else if (rules) "Подписки обновлены · новые правила маршрутизации"
                else "Подписки обновлены",
            )
        }
    }

    /**
     * Queues latency measurements for ids not already being tested; each runs in its own coroutine
     * under testBatch.
     */
    fun test(ids: List<String>) {
        // Duplicates are removed keeping first occurrence, so the given order is the start order.
        val fresh = ids.distinct().filterNot(_testing.value::contains)
        if (fresh.isEmpty()) return
        // A new batch starts the total from scratch; ids added while one runs extend it, e.g. 5
        // running plus 3 new gives 8.
        _testTotal.update { if (_testing.value.isEmpty()) fresh.size else it + fresh.size }
        // Marked as testing before the coroutines start, so a second call right away skips them.
        _testing.update { it + fresh }
        // Collected across overlapping calls until the testing set empties, so one summary covers
        // them all.
        batchIds += fresh
        val app = getApplication<Application>()
        // Один прогрев на пачку, до старта параллельных измерений.
        Core.warmUp(app)
        // Each id gets its own coroutine in the SupervisorJob, so one failure does not cancel the
        // others.
        fresh.forEach { id ->
            viewModelScope.launch(testBatch) {
                try {
                    // Если узел удалили, пока стояли в очереди, проверять нечего.
                    val profile = servers.value.find { it.id == id } ?: return@launch
                    // At most 24 reachability checks run at once; unreachable servers skip the
                    // real measurement.
                    val reachable = reachLimit.withPermit { Core.reachable(profile) }
                    // At most 16 real measurements run at once, counted separately from the
                    // reachability checks.
                    val ms = if (!reachable) LatencyTester.Unavailable
                        else pingLimit.withPermit {
                            // Реальный запрос через ядро
                            Core.measure(app, profile)
                        }
                    // Unreachable servers are stored as LatencyTester.Unavailable, which
                    // deleteUnreachable later looks for.
                    Store.setLatency(id, ms)
                } finally {
                    // Runs on success, failure and cancellation, so stopTests still empties the
                    // set and ends the batch.
                    _testing.update { it - id }
                    // The last coroutine to finish resets the counter and writes the batch
                    // summary.
                    if (_testing.value.isEmpty()) {
                        _testTotal.value = 0
                        logTestSummary()
                    }
                }
            }
        }
    }

    /**
     * Logs one line for the finished batch: a single result, or how many answered and which was
     * fastest.
     */
    private fun logTestSummary() {
        // Copies and clears the batch ids so the next batch starts empty.
        val ids = batchIds.toSet().also { batchIds.clear() }
        // Только то, что замерилось в этой пачке.
        val tested = servers.value.mapNotNull { s ->
            latencies.value[s.id]?.let { s to it }?.takeIf { s.id in ids }
        }
        // Пустая пачка — подводить итог нечему
        if (tested.isEmpty()) return
        // One server: logs its latency, or no connection when the value is negative.
        if (tested.size == 1) {
            val (s, ms) = tested.first()
            AppLog.i("Задержка «${s.displayName}»: ${if (ms < 0) "нет связи" else "$ms мс"}")
            return
        }
        // Non-negative values count as answering; e.g. values 120, -1 and 80 give 2 of 3, with 80
        // ms as fastest.
        val alive = tested.filter { (_, ms) -> ms >= 0 }
        // With no server answering, best is null and the fastest-server part is left out.
        val best = alive.minByOrNull { (_, ms) -> ms }
        AppLog.i("Проверка задержки: отвечают ${alive.size} из ${tested.size}" +
            if (best != null) " · быстрее всех «${best.first.displayName}» — ${best.second} мс"
            else "")
    }

    /** Проверяет все серверы, начиная с показанного порядка. */
    fun testAll(order: List<String> = emptyList()) {
        // Tests every server, starting with the ids in order that still exist.
        val everything = servers.value.map { it.id }
        val known = everything.toHashSet()
        // Known ids from order come first, then the full list; test drops repeats, so order [c, a,
        // x] and servers [a, b, c] run as c, a, b.
        test(order.filter(known::contains) + everything)
    }

    /** Останавливает текущую пачку проверок. */
    fun stopTests() {
        // Cancelling the supervisor cancels every queued and running measurement of the batch.
        testBatch.cancel()
        // A fresh child of the ViewModel's job is needed because a cancelled job cannot start new
        // coroutines.
        testBatch = SupervisorJob(viewModelScope.coroutineContext[Job])
    }

    /**
     * Deletes one server, then drops it from favourites and reconnects if it was the connected
     * one.
     */
    fun delete(id: String) {
        Store.updateServers { list -> list.filterNot { it.id == id } }
        forgetRemoved()
        reconnectIfRemoved()
    }

    /**
     * Removes the subscription with all its servers, its collapsed-group entry and unused geo
     * files.
     */
    fun deleteSubscription(id: String) {
        val name = subscriptions.value.find { it.id == id }?.name
        Store.updateSubscriptions { list -> list.filterNot { it.id == id } }
        // Servers are linked to the subscription by subscriptionId and go with it.
        Store.updateServers { list -> list.filterNot { it.subscriptionId == id } }
        // Clears the collapse state kept under the subscription id.
        Store.updateSettings { s -> s.copy(collapsedGroups = s.collapsedGroups - id) }
        forgetRemoved()
        reconnectIfRemoved()
        pruneGeo()
        name?.let { AppLog.i("Подписка «$it» удалена") }
        message("Подписка удалена")
    }

    fun deleteUnreachable() {
        // Takes ids whose stored latency equals LatencyTester.Unavailable, that is the ones found
        // unreachable.
        val dead = latencies.value.filterValues { it == LatencyTester.Unavailable }.keys
        // Counted against the current list, since the latency map can hold ids of servers already
        // deleted.
        val n = servers.value.count { it.id in dead }
        Store.updateServers { list -> list.filterNot { it.id in dead } }
        forgetRemoved()
        reconnectIfRemoved()
        message(if (n == 0) "Недоступных серверов нет" else "Удалено: ${n.serversCount()}")
    }

    /**
     * Clears servers and subscriptions, resets choices that refer to them, and stops the VPN if it
     * was connected.
     */
    fun deleteAll() {
        Store.updateServers { emptyList() }
        Store.updateSubscriptions { emptyList() }
        Store.forgetUnreadable()
        // Вместе с пустым списком стираются и выборы по нему — выбранный сервер,
        // избранное и развёрнутость подписок
        Store.updateSettings {
            // Favourites and selection are cleared here directly, so forgetRemoved is not needed.
            it.copy(selectedId = null, favoriteIds = emptySet(), collapsedGroups = emptySet())
        }
        // With no servers left, a connected VPN is stopped.
        reconnectIfRemoved()
        pruneGeo()
        AppLog.i("Все серверы и подписки удалены")
    }

    /**
     * Убираем из избранного id серверов, которых уже нет в списке.
     */
    private fun forgetRemoved() {
        // Snapshot of ids still present, taken after the preceding server update.
        val known = servers.value.mapTo(HashSet()) { it.id }
        // Returns the same settings object when nothing needs removing; otherwise keeps remaining
        // favourites in their order.
        Store.updateSettings { s ->
            if (s.favoriteIds.all(known::contains)) s
            else s.copy(favoriteIds = s.favoriteIds.filterTo(LinkedHashSet(), known::contains))
        }
    }

    /**
     * Если удалён активный сервер — переподключаемся; если серверов не осталось вовсе — останавливаем VPN.
     */
    private fun reconnectIfRemoved() {
        // Only a connected VPN is touched; any other state returns at once.
        val connected = vpnState.value as? VpnState.Connected ?: return
        // The connected server is still in the list, so nothing changes.
        if (servers.value.any { it.id == connected.serverId }) return
        val app = getApplication<Application>()
        // Stops when the list is empty; otherwise restarts, presumably onto whatever server is now
        // selected.
        if (servers.value.isEmpty()) VpnController.stop(app) else VpnController.restart(app)
    }

    fun copyCrashReport() {
        // The report is passed through the same redactor as the log before copying.
        crashReport.value?.let { copy("Отчёт о сбое", logRedactor().apply(it.text)) }
    }

    /**
     * Собирает всё, что нужно вычистить из журнала и отчёта о сбое:
     * адреса и ключи серверов, ссылки подписок и идентификатор устройства.
     */
    fun logRedactor(): AppLog.Redactor {
        // Gathers strings that the returned Redactor will hide: server credentials and addresses,
        // subscription URLs with their host and key-like parts, and the device id.
        val known = ArrayList<String>()
        // Collects every server's address and credential fields as they are.
        for (s in servers.value) {
            known.add(s.address)
            known.add(s.secret)            // UUID или пароль
            known.add(s.user)
            known.add(s.obfsPassword)
            known.add(s.publicKey)
            known.add(s.shortId)
            // SNI и host прячем только для TLS
            if (s.security == "tls") {
                // SNI and host are collected only for servers with "tls" security.
                known.add(s.sni)
                known.add(s.host)
            }
            // Длинные части пути, похожие на ключ
            s.path.split('/', '?', '&', '=')
                .filter(::looksSecret)
                .forEach { known.add(it) }
        }
        // The full subscription URL is always added, even if it cannot be parsed below.
        for (sub in subscriptions.value) {
            known.add(sub.url)
            // Хост подписки и похожие на ключ части пути и запроса
            val u = runCatching { URI(sub.url.trim()) }.getOrNull() ?: continue
            // Host is collected separately so it is hidden wherever it appears alone.
            u.host?.let { known.add(it) }
            // Path segments are split on '/' and kept only if they look like keys.
            u.rawPath
                ?.split('/')
                .orEmpty()
                .filter(::looksSecret)
                .forEach { known.add(it) }
            // Query names and values are split on '&' and '=' and filtered the same way.
            u.rawQuery
                ?.split('&', '=')
                .orEmpty()
                .filter(::looksSecret)
                .forEach { known.add(it) }
        }
        // Идентификатор устройства
        known.add(settings.value.deviceId)
        // Built from the current lists, so servers added later are not covered until a new
        // redactor is built.
        return AppLog.Redactor(known)
    }

    /**
     * Кусок, похожий на ключ: не короче 8 символов, есть и цифры, и буквы.
     */
    private fun looksSecret(t: String): Boolean =
        t.length >= 8 && t.any(Char::isDigit) && t.any(Char::isLetter)

    /**
     * Clears the stored crash report through CrashLog.
     */
    fun clearCrashReport() {
        CrashLog.clear(getApplication())
    }

    /**
     * Кладёт [text] в буфер обмена с пометкой «чувствительные данные».
     */
    fun copy(label: String, text: String) {
        // Copies with the label and marks the clip as sensitive in its description extras.
        val cm = getApplication<Application>().getSystemService(ClipboardManager::class.java)
        // The flag goes into the clip description's extras as a PersistableBundle.
        cm.setPrimaryClip(ClipData.newPlainText(label, text).apply {
            // The system clipboard UI can read this flag and hide the text in previews.
            description.extras = PersistableBundle().apply {
                putBoolean(EXTRA_IS_SENSITIVE, true)
            }
        })
        message("Скопировано")
    }

    /**
     * Holds the literal extra key used when copying.
     */
    private companion object {
        /** Ключ пометки «чувствительные данные» в описании клипа. */
        const val EXTRA_IS_SENSITIVE = "android.content.extra.IS_SENSITIVE"
    }

    /**
     * Dialog content: text is what confirmImport imports, warning is null when there is none, and
     * confirm is the button label.
     */
    data class PendingImport(
        val text: String,
        val title: String,
        val details: List<String>,
        val warning: String?,
        val confirm: String,
    )

    /**
     * Initial value of routingInfo until the first computation finishes: nothing active, enabled,
     * nothing applied or missing.
     */
    data class RoutingInfo(
        val active: ProviderRouting.Active? = null,
        val enabled: Boolean = true,
        val applied: HappRouting.Applied? = null,
        val missing: List<GeoSources.Source> = emptyList(),
    )

    /**
     * Saves the setting, reschedules the background job and logs the new state.
     */
    fun setBackgroundUpdate(enabled: Boolean) {
        Store.updateSettings { it.copy(backgroundUpdate = enabled) }
        /**
         * Called after the setting is written.
         */
        SubscriptionJob.schedule(getApplication())
        AppLog.i(if (enabled) "Фоновое обновление подписок включено"
                    else "Фоновое обновление подписок выключено")
    }

    /**
     * Same pattern as setBackgroundUpdate, without a log line.
     */
    fun setSubscriptionAlerts(enabled: Boolean) {
        Store.updateSettings { it.copy(subscriptionAlerts = enabled) }
        SubscriptionJob.schedule(getApplication())
    }

    /**
     * Changing the client identity refreshes all subscriptions visibly; choosing the current one
     * does nothing.
     */
    fun setSubscriptionClient(client: SubscriptionClient) {
        if (settings.value.subscriptionClient == client) return
        Store.updateSettings { it.copy(subscriptionClient = client) }
        AppLog.i("Подписки: представляемся как ${client.title}")
        // Обновляем подписки уже от имени нового клиента.
        if (subscriptions.value.isNotEmpty()) {
            // Skipped when there are no subscriptions.
            refresh(subscriptions.value.map { it.id }, quiet = false)
        }
    }

    /**
     * Logs before applying, then restarts the VPN through updateSettings because the level
     * changed.
     */
    fun setLogLevel(level: LogLevel) {
        if (settings.value.logLevel == level) return
        AppLog.i("Подробность журнала: ${level.title}")
        // The equality check above already ruled out an unchanged level, so this always restarts.
        updateSettings(applyToVpn = true) { it.copy(logLevel = level) }
    }

    /**
     * A null argument clears the pending navigation request.
     */
    fun requestTab(tab: Tab?) {
        _openTab.value = tab
    }

    // ─── Правила маршрутизации ──────────────────────────────────────────

    /** Правила активной подписки. */
    private fun activeRouting(): ProviderRouting.Active? =
        SubscriptionUpdater.activeRouting()

    /** Разбирает правила активной подписки и докачивает недостающие геобазы. */
    private fun syncRouting(restart: Boolean, quiet: Boolean = false) {
        // Resolves the active routing, ensures its geo files without forcing a download, reports
        // failures and restarts the VPN when needed.
        val app = getApplication<Application>()
        // The application is taken outside the coroutine and used for every call inside it.
        viewModelScope.launch {
            val sub = activeRouting()
            val sources = sub?.let { GeoSources.forProfile(it.profile) }.orEmpty()
            // Without an active profile or geo sources, no download runs and result stays null.
            val result = sources.takeIf(List<GeoSources.Source>::isNotEmpty)
                ?.let { GeoFiles.ensure(app, it, force = false) }
            // Warns only when files are still missing, so a failed re-download of a file already
            // present is not reported.
            if (!quiet && result != null && result.errors.isNotEmpty() &&
                GeoFiles.missing(app, sources).isNotEmpty()
            ) {
                message("Не удалось скачать геобазы провайдера: " +
                    "${result.errors.first()} — часть правил пока не работает")
            }
            // An explicit restart always reconnects after 600 ms; otherwise only newly added geo
            // files trigger one.
            if (restart) VpnController.restart(app, delayMs = 600)
            else if (result?.added?.isNotEmpty() == true) VpnController.restart(app, delayMs = 600)
        }
    }

    /**
     * Switching to the current value does nothing.
     */
    fun setProviderRouting(enabled: Boolean) {
        if (settings.value.providerRouting == enabled) return
        AppLog.i(if (enabled) "Правила провайдера включены" else "Правила провайдера выключены")
        Store.updateSettings { it.copy(providerRouting = enabled) }
        // Rebuilds the rules and restarts the VPN.
        syncRouting(restart = true)
    }

    /**
     * Forces a re-download of the main geo files plus those of the active profile.
     */
    fun updateGeo() {
        // Prevents a second forced download while the first is still running.
        if (geoStatus.value.updating) {
            message("Геобазы уже обновляются")
            return
        }
        val app = getApplication<Application>()
        viewModelScope.launch {
            val sub = activeRouting()
            // Main sources are always included, even without an active profile.
            val sources = GeoSources.main + (sub?.let { GeoSources.forProfile(it.profile) }.orEmpty())
            // force = true re-downloads files even when they exist.
            val result = GeoFiles.ensure(app, sources, force = true)
            message(if (result.errors.isEmpty()) "Геобазы обновлены"
                    else "Не удалось обновить геобазы: ${result.errors.first()}")
            // Правила профиля ссылаются на геобазы — после их замены переподключаемся.
            if (result.changed && sub != null && sub.profile.run { usesGeoip || usesGeosite }) {
                // Restarts only when files changed and the active profile uses geoip or geosite
                // rules; otherwise the new files wait for the next connect.
                VpnController.restart(app)
            }
        }
    }
}
