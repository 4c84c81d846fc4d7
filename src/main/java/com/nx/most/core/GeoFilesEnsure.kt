/*
 * Brings the on-disk geo files up to date under a shared lock. It picks which sources need
 * fetching, downloads each one into a temporary file, installs it, and publishes a status. Sources
 * are deduplicated by file name, so a later source for the same file is dropped. Per-URL attempt
 * times in attempts throttle retries across calls, and the updating flag stays set until the final
 * block resets it.
 */
package com.nx.most.core

import android.content.Context
import android.util.Log
import com.nx.most.AppLog
import com.nx.most.data.GeoSources
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/** Скачивает недостающие и протухшие geo-файлы, обновляет статус и инвалидирует Core. */
internal suspend fun GeoFiles.ensure(
    context: Context,
    sources: List<GeoSources.Source>,
    force: Boolean
): GeoFiles.Result = lock.withLock {
    val app = context.applicationContext
    Core.ensureGeo(app)
    val dir = dir(app)
    val meta = readMeta(dir).files
    val now = System.currentTimeMillis()
    // Lazy, and last in its && chain, so the metering check runs only for an existing, outdated
    // file that is not in cooldown.
    val unmetered by lazy { !isMetered(app) }
    // Ретраить источник можно только если с прошлой попытки прошёл кулдаун (15 минут).
    fun tried(url: String) = now - (attempts[url] ?: 0L) < RETRY_MS
    val todo = sources.distinctBy { it.file }.filter { src ->
        val f = File(dir, src.file)
        when {
            // Принудительно — качаем всё.
            force -> true
            !f.isFile -> !tried(src.url)
            else -> {
                // Age comes from the recorded metadata timestamp, falling back to the file's
                // modification time when there is no entry.
                val ts = (meta[src.file]?.at ?: f.lastModified())
                // Старше недели и только на безлимитной сети.
                now - ts > MAX_AGE_MS && !tried(src.url) && unmetered
            }
        }
    }
    // With nothing to fetch, this returns three empty lists without touching the status.
    if (todo.isEmpty()) return@withLock GeoFiles.Result(emptyList(), emptyList(), emptyList())

    _status.update { it.copy(updating = true, error = null) }
    val updated = mutableListOf<String>()
    val added = mutableListOf<String>()
    val errors = mutableListOf<String>()
    var anyOk = false
    try {
        for (src in todo) {
            // Stamped before downloading, so a failed attempt also starts the cooldown.
            attempts[src.url] = System.currentTimeMillis()
            // The PID suffix keeps temporary names distinct per process, and the finally block
            // below deletes the file whatever the outcome.
            val part = File(dir, src.file + ".${android.os.Process.myPid()}.part")
            try {
                val (size, sha) = download(src, part)
                val replaced = install(dir, src, part, size, sha)
                anyOk = true
                if (replaced) updated.add(src.file) else added.add(src.file)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation aborts the loop instead of being recorded as a
                // per-file error.
                throw e
            } catch (e: Exception) {
                Log.w("MostGeo", "download ${src.file}: ${e.javaClass.simpleName}")
                errors.add(describe(e))
            } finally {
                part.delete()
            }
        }
    } finally {
        // Инвалидируем Core даже на отмене: уже поставленные файлы должны быть видны.
        if (anyOk) Core.invalidateGeo()
        // The status is rebuilt from metadata re-read from disk, and it carries only the first
        // error.
        _status.value = GeoFiles.Status(false, readMeta(dir).files, errors.firstOrNull())
    }
    if (anyOk) AppLog.i("Геобазы скачаны: ${(added + updated).joinToString()}")
    if (errors.isNotEmpty()) AppLog.w("Геобазы не скачались: ${errors.distinct().joinToString("; ")}")
    // The value returned by install decides the list: replacing file a and newly adding file b
    // gives Result([a], [b], []).
    GeoFiles.Result(updated, added, errors)
}
