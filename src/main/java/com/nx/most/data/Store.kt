package com.nx.most.data

import android.content.Context
import android.util.Log
import com.nx.most.AppLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Persistent app data: four JSON files in filesDir/store/.
 *
 *   servers.json        — servers with their subscription ownership
 *   subscriptions.json  — subscriptions
 *   settings.json       — settings, selection, favourites
 *   latency.json        — measured latencies by server id
 *
 * Records that cannot be decoded are not dropped: they are kept and written back.
 */
object Store {

    private const val TAG = "MostStore"

    const val SERVERS = "servers.json"
    const val SUBSCRIPTIONS = "subscriptions.json"
    const val SETTINGS = "settings.json"
    const val LATENCY = "latency.json"
    private val FILES = listOf(SERVERS, SUBSCRIPTIONS, SETTINGS, LATENCY)

    private const val BACKUPS = 3
    private const val WRITE_DELAY_MS = 200L
    private const val LATENCY_DELAY_MS = 2_000L

    /** The version migrate() brings the settings up to. */
    const val SETTINGS_VERSION = 2

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
        coerceInputValues = true
    }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val writeLock = Mutex()
    internal val pending = HashMap<String, Job>()

    /** Guards publishing of loaded data against a session switch. */
    private val publishLock = Any()

    @Volatile internal var session: Session? = null

    internal class Session(val dir: File, val readOnly: Boolean) {
        @Volatile var loaded = false
    }

    /** Raw items that could not be decoded — kept for writing back. */
    private val unreadable = HashMap<String, List<JsonElement>>()

    private val _servers = MutableStateFlow<List<ServerProfile>>(emptyList())
    private val _subscriptions = MutableStateFlow<List<Subscription>>(emptyList())
    private val _settings = MutableStateFlow(AppSettings())
    private val _latencies = MutableStateFlow<Map<String, Int>>(emptyMap())
    private val _loaded = MutableStateFlow(false)

    val isLoaded: StateFlow<Boolean> = _loaded.asStateFlow()
    val servers: StateFlow<List<ServerProfile>> get() = loaded(_servers)
    val subscriptions: StateFlow<List<Subscription>> get() = loaded(_subscriptions)
    val settings: StateFlow<AppSettings> get() = loaded(_settings)
    val latencies: StateFlow<Map<String, Int>> get() = loaded(_latencies)

    /** Settings as they are now, without triggering a load. */
    fun peekSettings(): AppSettings = _settings.value

    /** Loads the store the first time a flow is asked for. */
    private fun <T> loaded(flow: StateFlow<T>): StateFlow<T> {
        ensureLoaded()
        return flow
    }

    /**
     * Opens a session over filesDir/store. A read-write session starts loading
     * on a background thread; a read-only one loads on first use.
     */
    fun init(context: Context, readOnly: Boolean = false) {
        val dir = File(context.applicationContext.filesDir, "store")
        // Writes still waiting for the old session are made now, before it is replaced.
        runBlocking { flushNow() }
        val session = Session(dir, readOnly)
        this.session = session
        _loaded.value = false
        if (!readOnly) {
            dir.mkdirs()
            Thread({ runCatching { ensureLoaded() }.onFailure { Log.e(TAG, "load", it) } },
                   "store-load").apply { isDaemon = true }.start()
        }
    }

    /**
     * Loads the current session's files if that has not been done yet, and
     * repeats if the session was replaced in the meantime.
     */
    fun ensureLoaded() {
        // Loops because init() can swap the session while load() runs; a load for a replaced
        // session publishes nothing, so the new session must be loaded too.
        while (true) {
            val session = this.session ?: return
            if (session.loaded) return
            // Locking on the session, not on Store, lets a load for a new session start while a
            // stale one is still reading.
            synchronized(session) {
                if (!session.loaded) {
                    load(session)
                    session.loaded = true
                }
            }
            // A session replaced during the load leaves the flows unpublished for the new one, so
            // the loop goes round again instead of returning.
            if (this.session === session) return
        }
    }

    /** Re-reads the current session's files from disk. */
    fun reload() {
        val session = this.session ?: return
        synchronized(session) {
            load(session)
            session.loaded = true
        }
    }

    fun selectedServer(): ServerProfile? {
        ensureLoaded()
        val servers = _servers.value
        val id = _settings.value.selectedId
        return servers.firstOrNull { it.id == id } ?: servers.firstOrNull()
    }

    /** Servers are kept unique by id. */
    fun updateServers(transform: (List<ServerProfile>) -> List<ServerProfile>) {
        // writable() forces a load first, so the transform always sees the loaded list rather than
        // the empty initial one.
        writable() ?: return
        // distinctBy keeps the first of each id, so an entry earlier in the transformed list wins
        // over a later duplicate.
        _servers.update { transform(it).distinctBy(ServerProfile::id) }
        schedule(SERVERS)
        serversChanged(logLostSelection = false)
    }

    fun updateSubscriptions(transform: (List<Subscription>) -> List<Subscription>) {
        writable() ?: return
        _subscriptions.update(transform)
        schedule(SUBSCRIPTIONS)
        // Unreadable servers of subscriptions that no longer exist are dropped too.
        val ids = _subscriptions.value.mapTo(HashSet(), Subscription::id) +
                unreadableIds(SUBSCRIPTIONS, "id")
        val dropped = dropUnreadable(SERVERS) {
            val sid = it.field("subscriptionId")
            // An unreadable server with no subscriptionId field is never dropped here.
            sid != null && sid !in ids
        }
        if (dropped) schedule(SERVERS)
    }

    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        writable() ?: return
        _settings.update(transform)
        schedule(SETTINGS)
    }

    fun setLatency(id: String, ms: Int?) = setLatencies(mapOf(id to ms))

    // Latency is updated in memory at once but written to disk after a delay,
    // so that a batch of results does not cause an fsync per server.
    fun setLatencies(values: Map<String, Int?>) {
        writable() ?: return
        if (values.isEmpty()) return
        _latencies.update { old ->
            HashMap(old).apply {
                for ((id, ms) in values) {
                    if (ms == null) remove(id) else put(id, ms)
                }
            }
        }
        schedule(LATENCY, LATENCY_DELAY_MS)
    }

    class Replaced(val lostSelection: String?, val movedSelection: Boolean)

    /**
     * Replaces the servers of one subscription in a single write.
     *
     * Latencies are carried over to fresh servers that are the same server as
     * an old one; the selection and the favourites are remapped to such a twin.
     */
    fun replaceSubscriptionServers(subscriptionId: String, fresh: List<ServerProfile>): Replaced {
        writable() ?: return Replaced(null, false)
        /**
         * The subscription's unreadable servers are discarded as well; otherwise they would be
         * written back beside the fresh list.
         */
        dropUnreadable(SERVERS) { it.field("subscriptionId") == subscriptionId }

        val old = _servers.value.filter { it.subscriptionId == subscriptionId }

        val freshIds = fresh.mapTo(HashSet(), ServerProfile::id)
        /**
         * Taken before serversChanged() runs, so latencies of the old servers are still present
         * for carrying over.
         */
        val staleLatency = _latencies.value
        val carried = HashMap<Any?, Int>()
        for (server in old) {
            val ms = staleLatency[server.id] ?: continue
            // Keyed by identity, not id: a fresh server with a new id but the same identity gets
            // the old measurement. Old servers with the same identity overwrite each other, and
            // the last one wins.
            carried[LinkParser.identity(server)] = ms
        }

        _servers.update { current ->
            (current.filter { it.subscriptionId != subscriptionId } + fresh)
                .distinctBy(ServerProfile::id)
        }

        // A fresh server without a latency of its own inherits the one
        // measured for the same server in the old list.
        val restored = fresh.mapNotNull { server ->
            if (server.id in staleLatency) return@mapNotNull null
            carried[LinkParser.identity(server)]?.let { server.id to it }
        }
        if (restored.isNotEmpty()) {
            _latencies.update { it + restored }
            schedule(LATENCY, LATENCY_DELAY_MS)
        }

        schedule(SERVERS)

        val beforeSettings = _settings.value
        val selectedOld = old.firstOrNull { it.id == beforeSettings.selectedId }
        // The selection only moves when its id is gone from the fresh list
        // and the fresh list has a twin of the same server.
        val movedTo = selectedOld
            ?.takeIf { it.id !in freshIds }
            ?.let { LinkParser.sameServer(it, fresh)?.id }
        _settings.update { settings ->
            val favorites = remapIds(settings.favoriteIds, old, fresh)
            // The selection follows movedTo only if it has not been changed meanwhile.
            val selected = if (movedTo != null && settings.selectedId == beforeSettings.selectedId)
                movedTo else settings.selectedId
            // The original object is returned when nothing changed, so the comparison below does
            // not schedule a needless settings write.
            if (selected == settings.selectedId && favorites == settings.favoriteIds) settings
            else settings.copy(selectedId = selected, favoriteIds = favorites)
        }
        if (_settings.value != beforeSettings) schedule(SETTINGS)

        // The selection is lost when its server is gone and has no twin.
        val lostSelection = selectedOld?.takeIf { it.id !in freshIds && movedTo == null }
        /**
         * With the selection gone and no twin, fixSelection() falls back to the first server; the
         * message below is logged here instead, so it is not logged twice.
         */
        serversChanged(logLostSelection = false)
        if (lostSelection != null) {
            val now = selectedServer()
            AppLog.w("Сервера «${lostSelection.displayName}» больше нет в подписке" +
                (if (now != null) " — выбран «${now.displayName}»" else ""))
        }
        return Replaced(
            lostSelection?.displayName,
            movedSelection = movedTo != null,
        )
    }

    /** Maps ids that are gone from the fresh list to their twin in it. */
    fun remapIds(ids: Set<String>, old: List<ServerProfile>, fresh: List<ServerProfile>): Set<String> {
        if (ids.isEmpty()) return ids
        val freshIds = fresh.mapTo(HashSet(), ServerProfile::id)
        return ids.mapTo(LinkedHashSet()) { id ->
            if (id in freshIds) id
            else old.firstOrNull { it.id == id }?.let { LinkParser.sameServer(it, fresh)?.id } ?: id
        }
    }

    /** Drops the kept unreadable records and rewrites their files without them. */
    fun forgetUnreadable() {
        writable() ?: return
        val files = synchronized(unreadable) {
            val names = unreadable.keys.toList()
            unreadable.clear()
            names
        }
        files.forEach { schedule(it) }
    }

    /** Writes the pending files right away instead of waiting for their timers. */
    fun flush() {
        val session = session ?: return
        val names = takePending()
        if (names.isEmpty()) return
        // encode() reads the flows at write time, so each file holds the latest state
        // rather than the state when it was scheduled.
        scope.launch { flushSession(session, names) }
    }

    /** Like flush(), but returns only after the files are written. */
    suspend fun flushNow() {
        val session = session ?: return
        val names = takePending()
        if (names.isEmpty()) return
        withContext(Dispatchers.IO) { flushNowSession(session, names) }
    }

    /** Writing is allowed only after load: a write from still-empty flows
     *  would wipe the files. */
    private fun writable(): Session? {
        ensureLoaded()
        val session = session
        if (session != null && !session.readOnly) return session
        Log.w(TAG, if (session == null) "store is not open in this process, change ignored"
                   else "read-only process, change ignored")
        return null
    }

    /** Drops latencies of removed servers and fixes the selection. */
    private fun serversChanged(logLostSelection: Boolean) {
        val servers = _servers.value
        val ids = servers.mapTo(HashSet(), ServerProfile::id)
        // The write is scheduled only when some latency key has no server left, to avoid rewriting
        // latency.json on every change.
        if (_latencies.value.keys.any { it !in ids }) {
            _latencies.update { values -> values.filterKeys { it in ids } }
            schedule(LATENCY, LATENCY_DELAY_MS)
        }
        fixSelection(servers, logLostSelection)
    }

    private fun fixSelection(servers: List<ServerProfile>, log: Boolean) {
        val wasId = _settings.value.selectedId
        _settings.update { s ->
            if (servers.any { it.id == s.selectedId }) s
            else s.copy(selectedId = servers.firstOrNull()?.id)
        }
        val now = _settings.value.selectedId
        if (now == wasId) return
        schedule(SETTINGS)
        // Logged only when asked to and only if something had been selected.
        if (log && wasId != null) {
            val selected = servers.firstOrNull { it.id == now }
            AppLog.w("Выбранный сервер не найден" + (selected?.let { " — выбран «${it.displayName}»" } ?: ""))
        }
    }

    private fun load(session: Session) {
        // Only a writing process renames or deletes leftover files; read-only ones read around
        // them in read().
        if (!session.readOnly) recoverLegacy(session.dir)

        val servers = readList(session, SERVERS, ServerProfile.serializer())
        val subscriptions = readList(session, SUBSCRIPTIONS, Subscription.serializer())
        val (settingsRaw, settingsRead) = readSettings(session)
        var settings = migrate(settingsRead, settingsRaw)
        val latencies = readLatencies(session)

        // Older servers.json files kept the latency and addedAt inside each server.
        val legacyLatency = servers.raw.orEmpty().mapNotNull {
            val obj = it as? JsonObject ?: return@mapNotNull null
            val id = obj.field("id") ?: return@mapNotNull null
            (obj["latency"] as? JsonPrimitive)?.intOrNull?.let { id to it }
        }
        val legacyFields = servers.raw.orEmpty().any {
            val obj = it as? JsonObject ?: return@any false
            obj.containsKey("latency") || obj.containsKey("addedAt")
        }
        // latency.json takes priority, even an empty one. The latencies stored inside servers are
        // used only when that file is missing or is not an object, and only if there are some.
        val loadedLatency = latencies ?: legacyLatency.toMap().takeIf { legacyLatency.isNotEmpty() }

        // Latencies of servers that no longer exist are dropped.
        val validIds = servers.items.mapTo(HashSet(), ServerProfile::id)
        val latency = loadedLatency.orEmpty().filterKeys { it in validIds }

        val toWrite = HashSet<String>()
        if (!session.readOnly) {
            // Dashes are stripped, so the id is 32 hex characters.
            if (settings.deviceId.isBlank())
                settings = settings.copy(deviceId = UUID.randomUUID().toString().replace("-", ""))
            // Generated once and written with the settings.
            if (settings.xudpKey.isBlank())
                settings = settings.copy(xudpKey = newKey())
            // settings is compared with what was decoded, so a migration or a new id or key gets
            // written back at once.
            if (settings != settingsRead) toWrite += SETTINGS
            // Rewriting servers.json through the current serializer leaves out the old latency and
            // addedAt fields.
            if (legacyFields) toWrite += SERVERS
            // Legacy latencies move into latency.json once.
            if (legacyLatency.isNotEmpty() && latency.isNotEmpty() && !File(session.dir, LATENCY).exists())
                toWrite += LATENCY
        }

        synchronized(publishLock) {
            // Only the current session publishes its data.
            if (this.session !== session) return
            synchronized(unreadable) {
                unreadable.clear()
                if (servers.bad.isNotEmpty()) unreadable[SERVERS] = servers.bad
                if (subscriptions.bad.isNotEmpty()) unreadable[SUBSCRIPTIONS] = subscriptions.bad
            }

            _servers.value = servers.items
            _subscriptions.value = subscriptions.items
            _settings.value = settings
            _latencies.value = latency
            // The selection is fixed against the published list.
            if (!session.readOnly) {
                toWrite.forEach { schedule(it) }
                // Run after publishing so that fixSelection() compares against the loaded settings
                // and the loaded list, not the empty initial values.
                fixSelection(servers.items, log = true)
            }
            _loaded.value = true
        }
    }

    /** Upgrades settings written by older versions up to SETTINGS_VERSION. */
    internal fun migrate(settings: AppSettings, raw: JsonObject?): AppSettings {
        var s = settings
        if (s.version < 1) {
            // Old selective routing by apps becomes an ONLY split.
            if (raw?.field("routing") == "SELECTIVE" &&
                raw.field("selectiveBy") == "APPS") {
                s = s.copy(splitEnabled = true, splitMode = SplitMode.ONLY)
            }
            // Version 0 turns bypass on and replaces Cloudflare DNS
            // with the provider's.
            s = s.copy(
                splitEnabled = true,
                dns = if (s.dns == DnsPreset.CLOUDFLARE) DnsPreset.PROVIDER else s.dns,
            )
        }
        // Before version 2 the teal accent becomes mono.
        if (s.version < 2 && s.accent == AccentColor.TEAL) {
            s = s.copy(accent = AccentColor.MONO)
        }
        // max keeps a version newer than SETTINGS_VERSION, so settings written by a newer build
        // are not downgraded.
        return s.copy(version = max(s.version, SETTINGS_VERSION))
    }

    private class ListRead<T>(val items: List<T>, val bad: List<JsonElement>, val raw: JsonArray?)

    private fun <T> readList(session: Session, name: String, serializer: KSerializer<T>): ListRead<T> {
        val text = read(session, name) ?: return ListRead(emptyList(), emptyList(), null)
        val array = runCatching { json.parseToJsonElement(text) as? JsonArray }.getOrNull()
        if (array == null) {
            Log.w(TAG, "$name is not a JSON array")
            // The undecodable text is saved as a .broken copy before the next write replaces it
            // with an empty list.
            if (!session.readOnly) backup(session.dir, name, text)
            return ListRead(emptyList(), emptyList(), null)
        }
        val items = ArrayList<T>(array.size)
        val bad = ArrayList<JsonElement>()
        for (element in array) {
            runCatching { json.decodeFromJsonElement(serializer, element) }
                .onSuccess(items::add)
                .onFailure { bad += element; Log.w(TAG, "$name: unreadable item", it) }
        }
        /**
         * Each element is decoded on its own, so one bad record does not lose the rest; failures
         * are kept raw in bad.
         */
        return ListRead(items, bad, array)
    }

    /** An unreadable settings file is repaired key by key instead of being
     *  thrown away as a whole. */
    private fun readSettings(session: Session): Pair<JsonObject?, AppSettings> {
        val text = read(session, SETTINGS) ?: return null to AppSettings()
        val raw = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        if (raw != null) {
            runCatching { json.decodeFromJsonElement(AppSettings.serializer(), raw) }
                .onSuccess { return raw to it }
        }
        Log.w(TAG, "$SETTINGS is unreadable, repairing")
        if (!session.readOnly) backup(session.dir, SETTINGS, text)
        if (raw == null) return null to AppSettings()

        // Keys are added one at a time and each key is kept only if the object still decodes. For
        // example, with {a: ok, b: bad, c: ok}, the result is {a, c}, and a later key can still be
        // rejected because of an earlier one.
        var obj = JsonObject(emptyMap())
        for ((key, value) in raw) {
            val next = JsonObject(obj + (key to value))
            if (runCatching { json.decodeFromJsonElement(AppSettings.serializer(), next) }.isSuccess) obj = next
        }
        return raw to (runCatching { json.decodeFromJsonElement(AppSettings.serializer(), obj) }
            .getOrDefault(AppSettings()))
    }

    /** Null when latency.json is missing or is not a JSON object. */
    private fun readLatencies(session: Session): Map<String, Int>? {
        val text = read(session, LATENCY) ?: return null
        val raw = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
        return raw.mapNotNull { (id, value) ->
            (value as? JsonPrimitive)?.intOrNull?.let { id to it }
        }.toMap()
    }

    private fun read(session: Session, name: String): String? = try {
        // Read-only processes do not run recoverLegacy, so a leftover .bak
        // is read in place of the main file.
        val backup = File(session.dir, "$name.bak")
        // When a .bak exists it is preferred even if the main file is there, because a writer
        // would restore it over the main file.
        val file = if (session.readOnly && backup.isFile) backup else File(session.dir, name)
        if (file.isFile) file.readText(Charsets.UTF_8) else null
    } catch (e: Exception) { Log.w(TAG, "read $name", e); null }

    /** Cleans up after an interrupted write of the old scheme: a .bak is
     *  restored, a .new is used only when the main file is missing, and a
     *  leftover .tmp is deleted. */
    private fun recoverLegacy(dir: File) {
        for (name in FILES) runCatching {
            val main = File(dir, name)
            val backup = File(dir, "$name.bak")
            val staged = File(dir, "$name.new")
            // A .bak takes priority over the main file because, in the old scheme, the main file
            // may have been half written.
            if (backup.isFile && !backup.renameTo(main)) Log.w(TAG, "restore $name.bak")
            // A .new file is only trusted when there is no main file to lose.
            if (staged.isFile) if (main.isFile) staged.delete() else staged.renameTo(main)
            File(dir, "$name.tmp").delete()
        }.onFailure { Log.w(TAG, "recover $name", it) }
    }

    /** Keeps a copy of a file that does not read back; only the newest
     *  BACKUPS copies are kept. */
    private fun backup(dir: File, name: String, text: String) {
        runCatching {
            File(dir, "$name.broken-${System.currentTimeMillis()}").writeText(text)
            dir.listFiles { f -> f.name.startsWith("$name.broken-") }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(BACKUPS)
                ?.forEach(File::delete)
        }.onFailure { Log.w(TAG, "backup $name", it) }
    }

    private fun JsonElement.field(key: String): String? =
        (this as? JsonObject)?.get(key)?.let { (it as? JsonPrimitive)?.contentOrNull }

    private fun unreadableIds(name: String, key: String): Set<String> = synchronized(unreadable) {
        unreadable[name].orEmpty().mapNotNullTo(HashSet()) { it.field(key) }
    }

    private fun dropUnreadable(name: String, drop: (JsonElement) -> Boolean): Boolean = synchronized(unreadable) {
        val list = unreadable[name] ?: return false
        val rest = list.filterNot(drop)
        if (rest.size == list.size) return false
        if (rest.isEmpty()) unreadable.remove(name) else unreadable[name] = rest
        true
    }

    private fun newKey(): String {
        // 32 random bytes encode to 43 base64url characters without padding.
        val bin = ByteArray(32).also(SecureRandom()::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bin)
    }

    internal fun encode(name: String): String = when (name) {
        SERVERS -> encodeList(name, _servers.value, ServerProfile.serializer())
        SUBSCRIPTIONS -> encodeList(name, _subscriptions.value, Subscription.serializer())
        LATENCY -> json.encodeToString(
            JsonObject.serializer(),
            JsonObject(_latencies.value.mapValues { (_, ms) -> JsonPrimitive(ms) }),
        )
        else -> json.encodeToString(AppSettings.serializer(), _settings.value)
    }

    private fun <T> encodeList(name: String, items: List<T>, serializer: KSerializer<T>): String {
        val bad = synchronized(unreadable) { unreadable[name].orEmpty() }
        return json.encodeToString(
            JsonArray.serializer(),
            JsonArray(items.map { json.encodeToJsonElement(serializer, it) } + bad),
        )
    }

    private fun schedule(name: String, delayMs: Long = WRITE_DELAY_MS) {
        val session = this.session ?: return
        if (session.readOnly) return
        synchronized(pending) {
            // Rescheduling cancels the earlier timer, so a burst of changes leads to one write
            // after the last change.
            pending[name]?.cancel()
            // The session is captured at schedule time, so the write goes to the directory it was
            // scheduled for even if init() runs first.
            // writeLock serialises writes, so the shared .tmp file for a name is never written
            // by two jobs at once.
            pending[name] = scope.launch { runScheduledWrite(delayMs, session, name) }
        }
    }

    /** Cancels the pending writes and returns the names of their files. */
    private fun takePending(): List<String> = synchronized(pending) {
        pending.values.forEach { it.cancel() }
        val names = pending.keys.toList()
        pending.clear()
        names
    }

    private const val ATTEMPTS = 5

    /** Moves tmp over target, retrying a few times on I/O errors. */
    private fun replace(tmp: File, target: File) {
        var attempt = 0
        while (true) {
            try {
                try {
                    Files.move(
                        tmp.toPath(), target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (e: AtomicMoveNotSupportedException) {
                    // When an atomic move is not supported, a plain replace is used, which may not
                    // be atomic.
                    Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
                return
            } catch (e: IOException) {
                if (++attempt >= ATTEMPTS) {
                    throw IOException("rename ${tmp.name} → ${target.name}: ${e.message}", e)
                }
                // The back-off grows linearly: 20, 40, 60 and 80 ms before the fifth and final
                // attempt.
                Thread.sleep(20L * attempt)
            }
        }
    }

    /** Writes through a synced temporary file that is then moved over the target. */
    internal fun write(dir: File, name: String, text: String) {
        val target = File(dir, name)
        val tmp = File(dir, "$name.tmp")
        try {
            dir.mkdirs()
            FileOutputStream(tmp).use { out ->
                out.write(text.toByteArray(Charsets.UTF_8))
                // The data is synced to disk before the rename, so a crash cannot leave an empty
                // or partial target behind.
                out.fd.sync()
            }
            replace(tmp, target)
        } catch (e: Exception) {
            // On failure the target keeps its previous contents; the error is logged and not
            // rethrown.
            tmp.delete()
            Log.w(TAG, "write $name", e)
        }
    }
}
