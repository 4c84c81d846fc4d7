/*
 * Downloads geo database files over HTTPS into a "geo" folder under the app's files directory,
 * checks them, and records each one in a JSON meta file kept next to them. ensure goes through the
 * sources one at a time under the in-process Mutex. For each file due, download writes a ".part"
 * file and install renames it into place and updates meta inside GeoLock.hold. prune drops
 * unwanted entries under the same Mutex, and status publishes the updating flag, the last error
 * and the meta file map. attempts limits how often the same URL is tried again.
 */
package com.nx.most.core

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.nx.most.AppLog
import com.nx.most.data.GeoSources
import com.nx.most.data.GeoTags
import com.nx.most.data.Store
import com.nx.most.data.SubscriptionFetcher
import com.nx.most.util.cancellableIo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Файлы геобаз: скачивание, проверка и учёт в `sources.json`.
 *
 * Внутри процесса скачивания идут по очереди под `lock`; запись meta и перенос
 * файлов между процессами защищены файловой блокировкой [GeoLock].
 */
object GeoFiles {
    private const val TAG = "MostGeo"
    private const val META = "sources.json"

    /** Предельный размер скачиваемого файла. */
    private const val MAX_BYTES: Long = 160L * 1024 * 1024

    /** Файл старше этого считается устаревшим. */
    const val MAX_AGE_MS: Long = 7 * 24 * 3_600_000L

    /**
     * One record per file name in meta; at is the install time in ms, which ensure compares with
     * MAX_AGE_MS, and size is the byte count seen while downloading.
     */
    @Serializable
    data class Entry(
        val url: String,
        val at: Long,
        val size: Long,
        /** SHA-256 скачанного файла; null в записях без суммы. */
        val sha256: String? = null,
    )

    /**
     * Shape of sources.json; a missing "files" key decodes as an empty map.
     */
    @Serializable
    internal data class Meta(val files: Map<String, Entry> = emptyMap())

    data class Result(
        val updated: List<String>,
        val added: List<String>,
        val errors: List<String>,
    ) {
        /**
         * Errors alone do not count as a change.
         */
        val changed: Boolean get() = updated.isNotEmpty() || added.isNotEmpty()
    }

    data class Status(
        val updating: Boolean = false,
        val files: Map<String, Entry> = emptyMap(),
        val error: String? = null,
    )

    /**
     * ignoreUnknownKeys lets meta with extra fields still decode instead of falling back to an
     * empty Meta.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * kotlinx Mutex is not reentrant, so code running under it (such as the keep lambda in prune)
     * must not call ensure or prune and wait for them.
     */
    internal val lock = Mutex()
    /**
     * Runs prune jobs; SupervisorJob keeps one failed job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Время последней попытки скачать по url (мс). */
    internal val attempts = ConcurrentHashMap<String, Long>()

    /** Повторная попытка по тому же url — не чаще этого. */
    internal const val RETRY_MS: Long = 15 * 60_000L

    internal val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    /**
     * Built from applicationContext, so any Context gives the same path.
     */
    fun dir(context: Context): File = File(context.applicationContext.filesDir, "geo")

    /** Прочитать сведения о скачанных файлах в [status]. */
    fun load(context: Context) {
        // Reads meta only; it does not check that the listed files exist.
        val files = readMeta(dir(context)).files
        _status.update { it.copy(files = files) }
    }

    /** Файл есть на диске и записан в meta. */
    internal fun isDownloaded(dir: File, name: String): Boolean =
        File(dir, name).isFile && name in readMeta(dir).files

    /** Каких файлов из [sources] ещё нет на диске. */
    fun missing(context: Context, sources: List<GeoSources.Source>): List<GeoSources.Source> {
        val dir = dir(context)
        // Checks the disk only, so a file present without a meta entry is not reported as missing.
        return sources.filter { !File(dir, it.file).isFile }
    }

    /**
     * Догрузить то, чего нет на диске, и, если стоит [force], освежить то, что устарело.
     * Без [force] не трогает уже скачанное.
     */
    suspend fun ensure(
        context: Context,
        sources: List<GeoSources.Source>,
        force: Boolean,
    ): Result = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        // Sampled once per call, before waiting for the lock.
        val metered = isMetered(app)
        val updated = mutableListOf<String>()
        val added = mutableListOf<String>()
        val errors = mutableListOf<String>()
        val started = System.currentTimeMillis()
        // The whole pass holds the lock, so a second ensure or a prune waits until this one ends.
        lock.withLock {
            _status.update { it.copy(updating = true, error = null) }
            try {
                val dir = dir(app)
                dir.mkdirs()
                for (s in sources) {
                    val have = File(dir, s.file).isFile
                    // Example: force is true, the file is 8 days old and the last attempt was 10
                    // minutes ago; the age is past MAX_AGE_MS but 10 minutes is under RETRY_MS, so
                    // the file is skipped. A missing file is due whatever force, attempts or
                    // metered say.
                    val last = attempts[s.url] ?: 0L
                    // Meta is read again on every pass because install rewrites it; a file without
                    // an entry gets at = 0 and so counts as stale.
                    val at = readMeta(dir).files[s.file]?.at ?: 0L
                    // Попытку запоминаем до скачивания, чтобы упавшее зеркало не дёргали чаще RETRY_MS.
                    val due = !have || (force && System.currentTimeMillis() - at > MAX_AGE_MS && System.currentTimeMillis() - last > RETRY_MS)
                    // Уже скачанное обновлять на мобильной — нет; недостающее нужно для работы.
                    if (!due || (metered && have)) continue
                    attempts[s.url] = System.currentTimeMillis()
                    // The .part sits in the same directory, so install's renameTo stays within one
                    // filesystem.
                    val part = File(dir, "${s.file}.part")
                    // On success r holds install's result: whether the target file already
                    // existed.
                    val r = runCatching {
                        val (size, sha) = download(s, part)
                        install(dir, s, part, size, sha)
                    }.onFailure {
                        // The partial file is removed on any failure, cancellation included,
                        // before cancellation is rethrown.
                        part.delete()
                        if (it is CancellationException) throw it
                        // Throwables that are not Exceptions are wrapped so that describe can take
                        // them.
                        val why = describe(it as? Exception ?: IOException(it))
                        Log.w(TAG, "${s.file}: $why")
                        AppLog.w("${s.file}: не скачалось — $why")
                    }
                    when {
                        r.isSuccess -> {
                            // A replaced file goes to updated and a new one to added.
                            if (r.getOrThrow()) updated += s.file else added += s.file
                        }
                        // A failed refresh of an existing file is only recorded, and the loop goes
                        // on.
                        have -> errors += s.file
                        // Недостающий файл обязателен: ошибку не глотаем, но и в errors считаем.
                        else -> { errors += s.file; throw r.exceptionOrNull()!! }
                    }
                }
            } catch (e: Exception) {
                // Any other exception, including the one rethrown for a missing file, ends the
                // loop and skips the remaining sources; it shows up as status.error and ensure
                // still returns a Result.
                if (e is CancellationException) throw e
                _status.update { it.copy(error = describe(e)) }
            } finally {
                // The file map is refreshed from meta even after a failure.
                _status.update { it.copy(updating = false, files = readMeta(dir(app)).files) }
            }
        }
        // Итог пишем в общий журнал; пустой прогон не пишется.
        if (updated.isNotEmpty() || added.isNotEmpty() || errors.isNotEmpty()) {
            // Example: updated ["geoip.dat"] and added ["geosite.dat"] give "geoip, geosite"; both
            // lists are reported under one heading.
            val list = (updated + added).joinToString(", ") { it.removeSuffix(".dat") }
            // Integer seconds; a run under 1000 ms prints the "less than a second" text instead of
            // 0.
            val secs = (System.currentTimeMillis() - started) / 1000
            AppLog.i(
                buildString {
                    append("Геобазы: ")
                    if (list.isNotEmpty()) append("обновлено $list. ")
                    if (errors.isNotEmpty()) append("Не удалось: ${errors.joinToString(", ") { it.removeSuffix(".dat") }}. ")
                    append(if (secs < 1) "меньше секунды." else "$secs с.")
                },
            )
        }
        Result(updated, added, errors)
    }

    /** Убрать с диска файлы, которые уже не используются. */
    fun prune(context: Context, keep: () -> Set<String>) {
        val app = context.applicationContext
        // Fire-and-forget: prune returns before anything is deleted.
        scope.launch {
            // Набор читаем под lock, чтобы не разойтись с идущим [ensure].
            lock.withLock {
                // If keep throws or returns null, nothing is pruned; an empty set also stops here,
                // so an empty keep set never removes every file.
                val wanted = runCatching { keep() }.getOrDefault(null) ?: return@withLock
                if (wanted.isEmpty()) return@withLock
                val dir = dir(app)
                val meta = readMeta(dir)
                // Only names listed in meta are considered; files on disk without an entry are
                // left alone.
                meta.files.keys.filter { it !in wanted }.forEach { name ->
                    val file = File(dir, name)
                    // Сначала meta, потом файл.
                    GeoLock.hold(dir) {
                        // Meta is read again inside GeoLock because another process may have
                        // changed it since the read above.
                        readMeta(dir).files.toMutableMap().let {
                            it.remove(name)
                            writeMeta(dir, Meta(it))
                        }
                    }
                    // The file is deleted after its entry is gone and outside GeoLock; the result
                    // of delete is not checked.
                    file.delete()
                }
                _status.update { it.copy(files = readMeta(dir).files) }
            }
        }
    }

    // — скачивание ————————————————————————

    /**
     * Переносит [part] на место и записывает файл в meta, всё под [GeoLock].
     * Возвращает, был ли файл на диске раньше.
     */
    internal fun install(dir: File, s: GeoSources.Source, part: File, size: Long, sha: String): Boolean =
        GeoLock.hold(dir) {
            val target = File(dir, s.file)
            // Read before the rename; this becomes install's return value.
            val existed = target.isFile
            // If the first rename fails, the old target is deleted and the rename is tried once
            // more; between the two, no file sits at the target path.
            if (!part.renameTo(target)) {
                target.delete()
                if (!part.renameTo(target)) throw IOException("не удалось сохранить файл")
            }
            // Meta is read after the rename inside the same GeoLock, so entries written by other
            // processes are kept.
            val files = readMeta(dir).files.toMutableMap()
            files[s.file] = Entry(url = s.url, at = System.currentTimeMillis(), size = size, sha256 = sha)
            writeMeta(dir, Meta(files))
            existed
        }

    /**
     * Скачать в [part] и вернуть (размер, SHA-256).
     * Для основного источника сверяется сумма из `<url>.sha256sum`; файл проверяется по тегам до переноса.
     */
    internal suspend fun download(s: GeoSources.Source, part: File): Pair<Long, String> {
        // The same User-Agent is sent for the checksum request and for the file.
        val agent = SubscriptionFetcher.userAgent(Store.settings.value.subscriptionClient)
        // Сумму сверяем только для основного источника.
        val expected = if (s.main) checksum(s.url, agent) else null
        // open stores each connection here, including every redirect hop, so the cancel callback
        // can disconnect whichever one is active.
        val current = AtomicReference<HttpURLConnection?>()
        return cancellableIo({ current.get()?.disconnect() }) {
            val conn = open(URL(s.url), agent, current)
            val sha = MessageDigest.getInstance("SHA-256")
            var size = 0L
            try {
                // contentLengthLong is -1 when the size is unknown, so this passes and the running
                // count in the loop enforces the cap.
                if (conn.contentLengthLong > MAX_BYTES) throw IOException("файл слишком большой")
                conn.inputStream.use { input ->
                    FileOutputStream(part).use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            size += n
                            // The check comes before the write, so the .part never grows past
                            // MAX_BYTES.
                            if (size > MAX_BYTES) throw IOException("файл слишком большой")
                            sha.update(buf, 0, n)
                            out.write(buf, 0, n)
                        }
                        // Flushes the data to disk before install renames the file.
                        out.fd.sync()
                    }
                }
            } finally {
                conn.disconnect()
            }
            // Lowercase hex, 64 characters for SHA-256.
            val actual = sha.digest().joinToString("") { "%02x".format(it) }
            if (expected != null && !expected.equals(actual, ignoreCase = true)) {
                throw IOException("контрольная сумма не совпала — файл повреждён")
            }
            // Основной источник обязан содержать категорию private.
            val tags = GeoTags.scan(part)
            when {
                // Any source needs at least one tag; a main source must also contain "private".
                tags.isEmpty() -> throw IOException("файл не похож на геобазу")
                s.main && "private" !in tags -> throw IOException("в геобазе нет категории private")
            }
            size to actual
        }
    }

    /** Сумма из `<url>.sha256sum`; null, если сервер ответил 404. */
    private suspend fun checksum(url: String, agent: String): String? {
        val current = AtomicReference<HttpURLConnection?>()
        return cancellableIo({ current.get()?.disconnect() }) {
            // The checksum URL is the file URL with ".sha256sum" appended.
            val conn = runCatching { open(URL(url + ".sha256sum"), agent, current) }
                .getOrElse { e ->
                    if (e is HttpCodeException && e.code == 404) return@cancellableIo null
                    throw e
                }
            try {
                val text = conn.inputStream.use { input ->
                    val buf = ByteArray(4096)
                    // Only the first read, up to 4096 bytes, is parsed; end of stream gives empty
                    // text, which fails the regex below.
                    val n = input.read(buf).coerceAtLeast(0)
                    String(buf, 0, n, Charsets.US_ASCII)
                }
                // Takes 64 hex characters at the start after optional whitespace, as in "<hash>
                // <name>", and lowercases them.
                Regex("^\\s*([0-9a-fA-F]{64})\\b").find(text)?.groupValues?.get(1)?.lowercase()
                    ?: throw IOException("некорректная контрольная сумма")
            } finally {
                conn.disconnect()
            }
        }
    }

    /** Сервер ответил кодом, который не успех и не перенаправление. */
    private class HttpCodeException(val code: Int) : IOException("сервер ответил HTTP $code")

    private fun open(start: URL, agent: String, current: AtomicReference<HttpURLConnection?>): HttpURLConnection {
        /**
         * Follows redirects by hand: six requests at most, so five redirects can be followed
         * before the sixth 3xx leads to the error below.
         */
        var u = start
        if (u.protocol != "https") throw IOException("геобазы скачиваются только по https")
        repeat(6) {
            val conn = u.openConnection() as? HttpURLConnection ?: throw IOException("некорректная ссылка")
            // Set before the request, so a cancel during connect can disconnect it.
            current.set(conn)
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", agent)
            val code = try {
                conn.responseCode
            } catch (e: IOException) {
                conn.disconnect()
                throw e
            }
            // The caller owns the returned connection and must disconnect it.
            if (code in 200..299) return conn
            conn.disconnect()
            // checksum uses HttpCodeException.code to treat 404 as "no sum".
            if (code !in 300..399) throw HttpCodeException(code)
            // A relative Location is resolved against the current URL; a malformed one becomes
            // null and fails the https check.
            val next = conn.getHeaderField("Location")?.let { runCatching { URL(u, it) }.getOrNull() }
            // Перенаправление допускаем только на https.
            if (next == null || next.protocol != "https") throw IOException("перенаправление не на https")
            u = next
        }
        throw IOException("слишком много перенаправлений")
    }

    /** Понятное пользователю описание ошибки скачивания. */
    internal fun describe(e: Exception): String = when (e) {
        is UnknownHostException -> "нет интернета или сайт недоступен"
        is SocketTimeoutException -> "сервер не отвечает"
        is SSLException -> "ошибка защищённого соединения"
        else -> e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
    }

    /** Лимитная ли сеть; без ConnectivityManager считаем, что да. */
    internal fun isMetered(context: Context): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered() ?: true

    // — meta ————————————————————————

    internal fun readMeta(dir: File): Meta = runCatching {
        // A missing, unreadable or unparsable file yields an empty Meta, so every file then looks
        // undownloaded.
        json.decodeFromString<Meta>(File(dir, META).readText())
    }.getOrDefault(Meta())

    /** Пишет meta через временный файл с pid в имени и переименование. */
    internal fun writeMeta(dir: File, meta: Meta) {
        // The pid in the name keeps two processes from writing the same temp file.
        val tmp = File(dir, "$META.${android.os.Process.myPid()}.tmp")
        val target = File(dir, META)
        try {
            tmp.writeText(json.encodeToString(meta))
            // The same rename fallback as in install: delete the target and try once more.
            if (!tmp.renameTo(target)) {
                target.delete()
                if (!tmp.renameTo(target)) throw IOException("rename")
            }
        } catch (e: IOException) {
            // Errors are logged, not thrown, so callers such as install and prune carry on as if
            // meta were written.
            tmp.delete()
            Log.w(TAG, "$META: ${e.message}")
            AppLog.w("Не удалось записать сведения о геобазах: ${e.message}")
        }
    }

}
