/*
 * Copies the bundled geo databases into the app's geo folder once per process, caches the tags
 * parsed from them, and keeps a per-server map of why measurement or reachability checks failed.
 * ensureGeo copies under a monitor and the shared folder lock, and geoTags calls it before
 * loading. geoTags reloads only when the fingerprint of the .dat files changes, and invalidateGeo
 * clears the cached copy. measure and reachable both report through failed, which updates the
 * failures StateFlow keyed by profile id.
 */
package com.nx.most.core

import android.content.Context
import android.util.Log
import com.nx.most.BuildConfig
import com.nx.most.data.GeoTags
import com.nx.most.data.ServerProfile
import com.nx.most.desktop.DesktopApp
import com.nx.most.net.SocksTransport
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

object Core {
    private const val TAG = "MostCore"

    /** Адрес проверки задержки; свойство most.test.url подменяет его (тесты — на локальный сервер). */
    val TEST_URL: String get() = System.getProperty("most.test.url") ?: "https://www.gstatic.com/generate_204"

    private val GEO_FILES = listOf("geoip.dat", "geosite.dat")

    const val VERSION = "Xray-core v${BuildConfig.XRAY_VERSION}"

    /**
     * Копирует встроенные геофайлы в [dir], кроме уже скачанных.
     * Копирование пропускается, если `.stamp` совпадает с размерами встроенных
     * файлов и все геофайлы на месте.
     */
    private fun copyGeoFiles(dir: File) {
        dir.mkdirs()
        val stamp = File(dir, ".stamp")
        // The stamp is the version name followed by the size of each bundled file, with 0 for a
        // missing one; bundled sizes 100 and 200 give "<version>:100:200".
        val stampText = "${BuildConfig.VERSION_NAME}:" + GEO_FILES.joinToString(":") { (bundled(it)?.length() ?: 0L).toString() }
        val intact = stamp.exists() && stamp.readText() == stampText &&
            GEO_FILES.all { File(dir, it).exists() }
        if (intact) return

        var clean = true
        for (g in GEO_FILES) {
            // A downloaded file is kept and is never overwritten by the bundled copy.
            if (GeoFiles.isDownloaded(dir, g)) continue
            val src = bundled(g)
            if (src == null) {
                clean = false
                Log.e(TAG, "нет встроенной геобазы $g в ${DesktopApp.binDir}")
                continue
            }
            // Copying into a .tmp file and then renaming it means a partial copy never takes the
            // target name.
            val tmp = File(dir, "$g.tmp")
            try {
                src.inputStream().use { input ->
                    tmp.outputStream().use { output -> input.copyTo(output) }
                }
                val target = File(dir, g)
                // Rename can fail while the target exists, so the target is deleted and the rename
                // retried; a second failure throws, and the catch below marks the run unclean.
                if (!tmp.renameTo(target)) {
                    target.delete()
                    if (!tmp.renameTo(target)) throw IOException("не удалось заменить $g")
                }
            } catch (e: Exception) {
                clean = false
                tmp.delete()
                Log.e(TAG, "copy $g", e)
            }
        }
        // The stamp is written only when no file was missing or failed, so a later copyGeoFiles
        // call repeats the copy instead of skipping it.
        if (clean) runCatching { stamp.writeText(stampText) }
    }

    /**
     * Looks in binDir first, then in the most.geo.dir property if it is set; the first regular
     * file found wins, otherwise null.
     */
    private fun bundled(name: String): File? = listOfNotNull(
        DesktopApp.binDir.path,
        System.getProperty("most.geo.dir"),
    ).map { File(it, name) }.firstOrNull { it.isFile }

    /**
     * Volatile so the unlocked check in ensureGeo sees a true value written by another thread.
     */
    @Volatile
    private var geoReady = false
    private val geoInit = Any()

    /** Кэш [GeoTags.load] по отпечатку геофайлов. */
    @Volatile
    private var geo: GeoCache? = null

    fun geoTags(context: Context): GeoTags {
        ensureGeo(context)
        val dir = GeoFiles.dir(context.applicationContext)
        val stamp = stamp(dir)
        val cached = geo
        // The cache is reused only while the fingerprint matches, so a replaced or re-downloaded
        // .dat file (new size or mtime) triggers a fresh load.
        if (cached != null && cached.stamp == stamp) return cached.tags
        return GeoTags.load(dir).also { geo = GeoCache(stamp, it) }
    }

    fun invalidateGeo() {
        geo = null
    }

    /** Отпечаток `.dat`-файлов в [dir]: имя, размер и время изменения каждого. */
    private fun stamp(dir: File): String = dir.listFiles { f -> f.name.endsWith(".dat") }
        .orEmpty()
        .sortedBy { it.name }
        .joinToString(";") { "${it.name}:${it.length()}:${it.lastModified()}" }

    fun ensureGeo(context: Context) {
        if (geoReady) return
        synchronized(geoInit) {
            // Checked again under the lock because another thread may have finished the copy while
            // this one waited.
            if (geoReady) return
            val dir = GeoFiles.dir(context.applicationContext)
            // Копирование идёт под общей блокировкой папки геофайлов.
            GeoLock.hold(dir) { copyGeoFiles(dir) }
            geoReady = true
        }
    }

    fun describeError(t: Throwable): String = CoreErrors.describe(t)

    // ---- причина недоступности -----------------------------------------------------

    private val _failures = MutableStateFlow<Map<String, Probe.Failure>>(emptyMap())
    /** Чем именно не ответил каждый замеренный сервер — [Probe.Failure]. */
    val failures: StateFlow<Map<String, Probe.Failure>> = _failures

    /** Записываем или сбрасываем диагностику сервера ([why] == null — он ответил). */
    internal fun failed(profile: ServerProfile, why: Probe.Failure?) {
        // update applies the change atomically, so concurrent reports for different servers are
        // not lost.
        _failures.update { previous ->
            if (why == null) previous - profile.id else previous + (profile.id to why)
        }
    }

    suspend fun measure(context: Context, profile: ServerProfile): Int {
        val config = try {
            ConfigBuilder.buildTest(profile)
        } catch (t: Throwable) {
            // Плохие настройки сервера — не падение приложения, а результат замера.
            Log.i(TAG, "measure ${profile.name}: ${t.message}")
            failed(profile, Probe.Failure("Ошибка в настройках сервера", describeError(t)))
            return -1
        }
        val result = Probe.check(config)
        // A failure from Probe takes priority; a negative time with no failure gets a generic
        // reason, and a non-negative time clears the entry.
        val failure = result.failure ?: result.ms.takeIf { it < 0 }
            ?.let { Probe.Failure("Сервер не ответил на проверку") }
        failed(profile, failure)
        return result.ms
    }

    /** На рабочем столе прогревать нечего. */
    fun warmUp(context: Context) {}

    // ---- недоступность адреса -------------------------------------------------------

    /** Доступен ли адрес [profile]; если нет — причина записывается в [failures]. */
    suspend fun reachable(profile: ServerProfile): Boolean {
        val ok = Reachability.reachable(profile)
        if (ok) return true
        val why = unreachable(profile)
        failed(profile, Probe.Failure(why))
        return ok
    }

    /** Текст причины, почему до [profile] не достучаться. */
    private suspend fun unreachable(profile: ServerProfile): String = withContext(Dispatchers.IO) {
        // Brackets of an IPv6 literal are stripped for lookup, so "[::1]" becomes "::1", and
        // bracketed restores them for display as "[::1]:443".
        val host = profile.address.trim().removePrefix("[").removeSuffix("]")
        fun bracketed(h: String) = if (h.contains(':')) "[$h]" else h
        // Имя, которое DNS вернул без адресов, считаем ненайденным.
        val notFound = SocksTransport.literal(host) == null &&
            runCatching { Doh.resolve(host) }.getOrNull()?.isEmpty() == true
        if (notFound) {
            "Адрес «$host» не найден — сервер удалён или в ссылке ошибка"
        } else {
            "Нет соединения с ${bracketed(host)}:${profile.port} — сервер выключен, сменил адрес или недоступен из вашей сети"
        }
    }

    /**
     * Pairs the fingerprint of the .dat files with the tags loaded from them.
     */
    private class GeoCache(val stamp: String, val tags: GeoTags)
}
