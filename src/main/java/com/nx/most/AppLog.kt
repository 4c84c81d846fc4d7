package com.nx.most

import android.content.Context
import android.util.Log
import com.nx.most.data.LogLevel
import com.nx.most.data.Store
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.io.use
import kotlin.math.roundToLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persistent diagnostics. App lines go to `files/logs/app.log` (one rotated
 * `app.log.1` of history), Xray lines go to `files/logs/core.log`.
 * Every append takes a shared file lock.
 *
 * Debug lines are written only when [LogLevel.DEBUG] is set.
 */
object AppLog {

    private const val TAG = "MostLog"
    const val DIR = "logs"
    const val APP_FILE = "app.log"
    const val CORE_FILE = "core.log"
    /** Lock file; its content is never read. */
    private const val LOCK_FILE = "app.lock"

    /** App log rotates above this: 3 x 128 KB. */
    private const val APP_MAX = 384L * 1024
    /** Core log is trimmed above this; ~1 MB of the freshest lines survives. */
    private const val CORE_MAX = 3L * 1024 * 1024
    private const val CORE_KEEP = 1L * 1024 * 1024
    /** Window read per file. */
    private const val READ_TAIL = 3 * CORE_KEEP / 4
    const val MAX_ENTRIES = 5000

    @Volatile private var dir: File? = null

    private val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "app-log").apply { isDaemon = true }
    }
    private val fileTime = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)

    private val _changes = MutableStateFlow(0L)
    val changes: StateFlow<Long> = _changes.asStateFlow()

    /** Bumps on every clear, so readers can drop state sized to the old content. */
    @Volatile private var clears = 0

    fun init(context: Context) {
        dir = dir(context)
    }

    fun dir(context: Context): File = File(context.applicationContext.filesDir, DIR)

    fun d(msg: String) {
        // The level is checked per call, so a settings change takes effect on the next line.
        if (Store.peekSettings().logLevel == LogLevel.DEBUG) write(Severity.DEBUG, msg, null)
    }

    fun i(msg: String) = write(Severity.INFO, msg, null)

    fun w(msg: String, t: Throwable? = null) = write(Severity.WARNING, msg, t)

    fun e(msg: String, t: Throwable? = null) = write(Severity.ERROR, msg, t)

    private fun write(severity: Severity, msg: String, t: Throwable?) {
        when (severity) {
            Severity.WARNING -> Log.w(TAG, msg, t)
            Severity.ERROR -> Log.e(TAG, msg, t)
            else -> Unit
        }
        // Before init() lines reach logcat only for warnings and errors, and nothing is written to
        // a file.
        val d = dir ?: return
        val time = System.currentTimeMillis()
        // The time is captured on the caller's thread, so queueing delay does not shift the stamp.
        val body = if (t == null) msg else "$msg\n${stack(t)}"
        writer.execute {
            try {
                d.mkdirs()
                val line = buildString {
                    // fileTime is not thread-safe. It is used only on the single writer thread.
                    append(fileTime.format(Date(time)))
                    append(" [").append(severity.tag).append("] ")
                    append(body.trimEnd()).append('\n')
                }
                locked(d) {
                    val f = File(d, APP_FILE)
                    // Rotation happens before the append, so app.log can exceed APP_MAX by one
                    // line. Only one generation of history is kept.
                    if (f.length() > APP_MAX) {
                        val old = File(d, "$APP_FILE.1")
                        old.delete()
                        f.renameTo(old)
                    }
                    FileOutputStream(f, true).use { it.write(line.toByteArray()) }
                }
            } catch (e: Exception) {
                // Never recurse into the logger.
                Log.w(TAG, "write", e)
            }
            // The counter is bumped even when the write failed, so readers poll at least once per
            // call.
            _changes.value = _changes.value + 1
        }
    }

    /** Serializes access to the log files through a shared file lock. */
    private inline fun locked(dir: File, block: () -> Unit) {
        FileChannel.open(
            File(dir, LOCK_FILE).toPath(),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE,
        ).use { channel -> channel.lock().use { block() } }
    }

    private fun stack(t: Throwable): String =
        t.stackTraceToString().lineSequence().take(24).joinToString("\n")

    /**
     * Core (xray) log file, trimmed to [CORE_KEEP] when above [CORE_MAX];
     * null when the log directory is unusable.
     */
    fun coreLogFile(context: Context): File? = try {
        val d = dir(context).apply { mkdirs() }
        // Trimming happens when the path is handed out, so each session starts at most CORE_MAX in
        // size.
        if (d.isDirectory) File(d, CORE_FILE).also { trim(it, CORE_MAX, CORE_KEEP) } else null
    } catch (e: Exception) {
        Log.w(TAG, "core log", e)
        null
    }

    fun trimCoreLog(context: Context) {
        runCatching { trim(File(dir(context), CORE_FILE), CORE_MAX, CORE_KEEP) }
    }

    /** Keeps the last [keep] bytes if the file grew over [max], cut at a line start. */
    internal fun trim(f: File, max: Long, keep: Long) {
        val len = f.length()
        // A keep of zero or less would mean an empty buffer, so the file is left untouched.
        if (len <= max || keep <= 0) return
        val mtime = f.lastModified()
        RandomAccessFile(f, "rw").use { raf ->
            val buf = ByteArray(keep.toInt())
            // This requires keep to be less than len, which holds because len exceeds max and max
            // is at least keep at the call sites.
            raf.seek(len - keep)
            raf.readFully(buf)
            val nl = buf.indexOf(NL)
            // Bytes before the first newline belong to a cut line and are dropped. When there is
            // no newline, the whole kept block stays.
            val from = if (nl >= 0) nl + 1 else 0
            raf.setLength(0)
            raf.seek(0)
            raf.write(buf, from, buf.size - from)
        }
        // The mtime is restored because readers use it both for change detection and as the
        // reference for the core zone offset.
        if (mtime > 0) f.setLastModified(mtime)
    }

    fun clear(context: Context, done: () -> Unit = {}) {
        val d = dir(context)
        writer.execute {
            // Keep iterating after a failure: a leftover line is better than a tail that ignores "clear".
            try {
                d.mkdirs()
                locked(d) {
                    // The rotated file is deleted while the live files are emptied in place,
                    // because an open appender would keep writing to a deleted file.
                    File(d, "$APP_FILE.1").delete()
                    // Emptied in place, not deleted.
                    listOf(APP_FILE, CORE_FILE).forEach { name ->
                        try {
                            val f = File(d, name)
                            if (f.exists()) RandomAccessFile(f, "rw").use { it.setLength(0) }
                        } catch (_: Throwable) {}
                    }
                }
            } catch (t: Throwable) {
                // Never re-enter this logger for a failed clear.
                Log.w(TAG, "clear", t)
            }
            clears++
            _changes.value = _changes.value + 1
            // done runs on the writer thread after the counter bump, so a read made from it
            // already sees the new state.
            done()
        }
    }

    /** Merged, time-sorted, newest [MAX_ENTRIES]. Synchronous and uncached. */
    fun read(context: Context): List<Entry> = Reader(context).update() ?: emptyList()

    /** Stateful reader. An update appends after the last complete entry. */
    class Reader(context: Context) {

        private val dir = AppLog.dir(context)

        private val app = Tail(Source.APP, ZoneId.systemDefault(), READ_TAIL)
        private val core = Tail(Source.CORE, ZoneOffset.UTC, READ_TAIL, detectZone = true)
        // Rotated history is parsed again only when its size or mtime changes.
        private var rotated: List<Entry> = emptyList()
        private var rotatedStamp: Pair<Long, Long>? = null
        private var seenClears = -1

        /** The merged log, or null when nothing changed since the last call. */
        fun update(): List<Entry>? {
            var changed = false
            // clears is bumped by clear() on the writer thread. A changed count means every window
            // is stale, so all offsets and the rotated snapshot are dropped.
            if (seenClears != clears) {
                seenClears = clears
                app.reset(); core.reset()
                rotatedStamp = null
                changed = true
            }
            val old = File(dir, "$APP_FILE.1")
            Pair(old.length(), old.lastModified()).let { stamp ->
                if (stamp != rotatedStamp) {
                    rotatedStamp = stamp
                    // The rotated file is just over APP_MAX, so it is read whole.
                    rotated = parse(readTail(old, stamp.first), Source.APP, ZoneId.systemDefault())
                    // A new rotated file means app.log was replaced too, so its window is read
                    // again from scratch.
                    app.reset()
                    changed = true
                }
            }
            if (app.update(File(dir, APP_FILE))) changed = true
            if (core.update(File(dir, CORE_FILE))) changed = true
            if (!changed) return null
            // The rotated entries are all older than app.log, so concatenating them keeps time
            // order before the merge.
            val appLog = if (rotated.isEmpty()) app.entries else rotated + app.entries
            return merge(appLog, core.entries).takeLast(MAX_ENTRIES)
        }
    }

    /** Two-pointer merge; ties favour [a]. */
    internal fun merge(a: List<Entry>, b: List<Entry>): List<Entry> {
        val out = ArrayList<Entry>(a.size + b.size)
        var i = 0
        var j = 0
        while (i < a.size && j < b.size) {
            // Ties favour a because only a strictly earlier b entry is taken first. With equal
            // stamps the app line comes before the core line, and the order inside each list is
            // kept.
            out.add(if (b[j].time < a[i].time) b[j++] else a[i++])
        }
        while (i < a.size) out.add(a[i++])
        while (j < b.size) out.add(b[j++])
        return out
    }

    private fun readTail(f: File, max: Long): String {
        if (!f.isFile) return ""
        return try {
            RandomAccessFile(f, "r").use { raf ->
                val len = raf.length()
                val start = (len - max).coerceAtLeast(0)
                val buf = ByteArray((len - start).toInt())
                raf.seek(start)
                raf.readFully(buf)
                val text = String(buf, Charsets.UTF_8)
                // A mid-file window may open on the tail of a line.
                if (start > 0) text.substringAfter('\n', "") else text
            }
        } catch (e: Exception) {
            Log.w(TAG, "read ${f.name}", e)
            ""
        }
    }

    /** Accumulates one file's window and reads only what the file has grown by. */
    private class Tail(
        private val source: Source,
        private val zone: ZoneId,
        private val max: Long,
        private val detectZone: Boolean = false,
    ) {
        var entries: List<Entry> = emptyList()
            private set
        private var end = 0L
        private var lastStart = -1L
        private var mtime = 0L
        private var shift: Long? = null

        fun reset() {
            entries = emptyList(); end = 0; lastStart = -1; mtime = 0; shift = null
        }

        /** True when the UI must reparse. */
        fun update(f: File): Boolean {
            val len = f.length()
            val mt = f.lastModified()
            // Length and mtime together detect change. A rewrite of the same size shows up through
            // mtime.
            if (len == end && mt == mtime) return false
            if (len < end) {
                // Replaced or truncated from outside.
                val had = entries.isNotEmpty()
                reset(); mtime = mt
                // A shrink with an empty file still reports a change when entries had been shown,
                // so the UI clears them.
                return (len > 0 && read(f, len)) || had
            }
            mtime = mt
            return len != end && read(f, len)
        }

        private fun read(f: File, len: Long): Boolean = try {
            readFrom(f, len)
        } catch (e: Exception) {
            Log.w(TAG, "read ${f.name}", e)
            false
        }

        private fun readFrom(f: File, len: Long): Boolean {
            // Incremental only when a previous entry start is known and the span from it to the
            // current length still fits in max. Otherwise a fresh window of the last max bytes is
            // read.
            val incremental = lastStart >= 0 && len - lastStart <= max
            val from = if (incremental) lastStart else (len - max).coerceAtLeast(0)
            val buf = RandomAccessFile(f, "r").use { raf ->
                ByteArray((len - from).toInt()).also { raf.seek(from); raf.readFully(it) }
            }
            // An incremental window must open on a stamped line; otherwise read from scratch.
            if (incremental && !isStamp(buf, 0, buf.size)) {
                val had = entries.isNotEmpty()
                reset(); mtime = f.lastModified()
                // reset() sets lastStart to -1, so this second call is never incremental and
                // cannot recurse again. It also reports a change if entries were dropped.
                return readFrom(f, len) || had
            }
            // A mid-file window may open on the tail of a line.
            var begin = 0
            if (!incremental && from > 0) {
                begin = buf.indexOf(NL) + 1
                // A mid-file window with no newline holds only part of one line and yields
                // nothing.
                if (begin == 0) return false
            }
            val stop = buf.lastIndexOf(NL) + 1
            // Nothing new when the window holds no complete line. In incremental mode it is also
            // nothing new when the last complete line ends at or before the previous end, which
            // means only a partial line was added.
            if (stop <= begin || (incremental && from + stop <= end)) return false
            val parsed = shifted(
                parse(String(buf, begin, stop - begin, Charsets.UTF_8), source, zone)
            )
            // The newest entry may have gained lines since; the re-read returns it whole.
            val base = if (incremental) entries.dropLast(1) else emptyList()
            val all = base + parsed
            entries = if (all.size > MAX_ENTRIES) all.takeLast(MAX_ENTRIES) else all
            val last = lastEntryStart(buf, begin, stop)
            // lastStart stays unchanged when no stamped line is in the window. The next read then
            // falls back to the previous start or to a full window.
            if (last >= 0) lastStart = from + last
            end = from + stop
            return true
        }

        /** Moves entries by the offset estimated from the file's mtime, fixed until the next reset. */
        private fun shifted(parsed: List<Entry>): List<Entry> {
            if (!detectZone || parsed.isEmpty()) return parsed
            // The offset is computed once from the newest parsed entry and the mtime at that
            // moment. Later increments reuse it so that entries from one file never move by
            // different amounts.
            val off = shift ?: coreZoneOffset(parsed.last().time, mtime).also { shift = it }
            return if (off == 0L) parsed
            else parsed.map { it.copy(time = it.time - off) }
        }
    }

    private const val NL: Byte = '\n'.code.toByte()
    private const val STAMP = "####/##/## ##:##:##"

    /** Start of the last line that begins with a stamp, or -1. */
    private fun lastEntryStart(buf: ByteArray, from: Int, to: Int): Int {
        // A file ending with its newline must not read as mid-write.
        var end = to - 1
        // The scan walks back one line at a time. When the buffer ends with a newline, the first
        // pass starts before it, so the final complete line is tested instead of an empty one.
        while (end > from) {
            var start = end - 1
            while (start >= from && buf[start] != NL) start--
            if (isStamp(buf, start + 1, end)) return start + 1
            end = start
        }
        return -1
    }

    private fun isStamp(buf: ByteArray, at: Int, limit: Int): Boolean {
        // 19 is the length of STAMP, "yyyy/MM/dd HH:mm:ss" without the fraction. Shorter ranges
        // cannot hold a stamp, and this check keeps the loop inside the buffer.
        if (limit - at < 19) return false
        for (k in STAMP.indices) {
            val c = buf[at + k].toInt()
            if (if (STAMP[k] == '#') c !in 0x30..0x39 else c != STAMP[k].code) return false
        }
        return true
    }

    /** A timestamped line; the reader takes its zone per file. */
    private val LINE = Regex(
        """^(\d{4})/(\d{2})/(\d{2}) (\d{2}):(\d{2}):(\d{2})(?:\.(\d{1,9}))? (.*)$"""
    )
    private val LEVEL = Regex("""^\[(Debug|Info|Warning|Error|Unknown)] ?""")

    internal fun parse(text: String, source: Source, zone: ZoneId): List<Entry> {
        val out = ArrayList<Entry>()
        var current: Entry? = null
        val extra = StringBuilder()

        fun flush() {
            val c = current ?: return
            out.add(if (extra.isEmpty()) c else c.copy(text = c.text + extra))
            current = null
            extra.setLength(0)
        }

        for (line in text.lineSequence()) {
            // A trailing CR from CRLF lines would otherwise make the final group swallow it or
            // fail the match.
            val m = LINE.matchEntire(line.trimEnd('\r'))
            if (m == null) {
                // Blank lines are skipped, so a trailing empty line never adds padding to an
                // entry.
                if (current != null && line.isNotBlank()) extra.append('\n').append(line.trimEnd())
                continue
            }
            flush()
            val time = runCatching {
                val g = m.groupValues
                LocalDateTime.of(
                    g[1].toInt(), g[2].toInt(), g[3].toInt(),
                    g[4].toInt(), g[5].toInt(), g[6].toInt(),
                    g[7].padEnd(9, '0').take(9).toInt(),
                ).atZone(zone).toInstant().toEpochMilli()
            }.getOrNull() ?: continue
            val rest = m.groupValues[8]
            val lm = LEVEL.find(rest)
            val severity = when (lm?.groupValues?.get(1)) {
                "Debug" -> Severity.DEBUG
                "Info", "Unknown" -> Severity.INFO
                "Warning" -> Severity.WARNING
                "Error" -> Severity.ERROR
                else -> if (source == Source.CORE) Severity.ACCESS else Severity.INFO
            }
            val body = if (lm == null) rest else rest.substring(lm.range.last + 1)
            current = Entry(time, severity, source, body.trimEnd())
        }
        flush()
        return out
    }

    /**
     * Offset of the last core line, read as UTC, from the file's mtime,
     * rounded to whole quarter hours.
     * @return the offset in ms; 0 without a last line or an mtime.
     */
    internal fun coreZoneOffset(lastLineAsUtc: Long?, mtime: Long): Long {
        if (lastLineAsUtc == null || mtime <= 0) return 0
        val quarter = 15 * 60_000L
        // Example: a core line stamped 12:00 in a UTC+3 zone reads as 12:00 UTC, but the mtime is
        // 09:00 UTC. The difference is 10 800 000 ms, which is 12 quarters, so that amount is
        // subtracted from every entry. Rounding to quarter hours absorbs the seconds between the
        // last write and the mtime.
        return (((lastLineAsUtc - mtime).toDouble() / quarter).roundToLong()) * quarter
    }

    /** Plain-text form with its own short header. */
    fun export(entries: List<Entry>, header: String, redactor: Redactor? = null): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        return buildString {
            append(header.trimEnd()).append("\n\n")
            for (e in entries) {
                append(fmt.format(Date(e.time))).append(' ')
                append(e.severity.letter).append(' ')
                append(e.source.title.padEnd(4)).append(' ')
                append(redactor?.apply(e.text) ?: e.text).append('\n')
            }
        }
    }

    /** One log entry with its continuation lines. */
    data class Entry(val time: Long, val severity: Severity, val source: Source, val text: String)

    enum class Severity(val tag: String, val letter: String) {
        DEBUG("Debug", "D"),
        INFO("Info", "I"),
        ACCESS("Access", "A"),
        WARNING("Warning", "W"),
        ERROR("Error", "E");
    }

    enum class Source(val title: String) { APP("T1s"), CORE("Xray") }

    /**
     * Hides known secret values and UUIDs, and shortens public IPv4 and
     * global IPv6 addresses.
     */
    class Redactor(secrets: Collection<String>) {

        /** Lowercased secrets of at least [MIN_SECRET] chars, ascending. */
        private val known = secrets.asSequence().map { lower(it.trim()) }
            .filter { it.length >= MIN_SECRET }.distinct().sorted().toList()
            .toTypedArray()

        /** Replaces the longest known secret at each position with [HIDDEN]. */
        private fun hideKnown(text: String): String {
            var out: StringBuilder? = null
            var copied = 0
            var i = 0
            // No secret is shorter than MIN_SECRET, so positions closer than that to the end
            // cannot start a match.
            while (i + MIN_SECRET <= text.length) {
                val n = matchAt(text, i)
                if (n == 0) { i++; continue }
                (out ?: StringBuilder(text.length).also { out = it })
                    .append(text, copied, i).append(HIDDEN)
                i += n
                copied = i
            }
            return out?.append(text, copied, text.length)?.toString() ?: text
        }

        /** Length of the longest known secret starting at [at], or 0. */
        private fun matchAt(text: String, at: Int): Int {
            var lo = 0
            var hi = known.size
            var depth = 0
            var best = 0
            while (lo < hi && at + depth < text.length) {
                val c = text[at + depth].lowercaseChar().code
                // known is sorted, so entries that share the text's first depth characters form a
                // contiguous range. Each step narrows lo..hi to the entries whose next character
                // equals c.
                lo = firstAt(lo, hi, depth) { it >= c }
                hi = firstAt(lo, hi, depth) { it > c }
                depth++
                if (lo < hi && known[lo].length == depth) best = depth
            }
            return best
        }

        private inline fun firstAt(from: Int, to: Int, depth: Int, ok: (Int) -> Boolean): Int {
            var lo = from
            var hi = to
            while (lo < hi) {
                val mid = (lo + hi) ushr 1
                val s = known[mid]
                // A secret shorter than depth compares as -1, so it sorts before every character
                // and drops out of the range.
                if (ok(if (depth < s.length) s[depth].code else -1)) hi = mid else lo = mid + 1
            }
            return lo
        }

        fun apply(text: String): String {
            // Known values first: a UUID or an IP may itself be one.
            var out = if (known.isEmpty()) text else hideKnown(text)
            out = UUID_RE.replace(out, "<uuid>")
            out = IPV4_RE.replace(out) { m ->
                if (isPublicV4(m.value)) m.value.split('.').take(2).joinToString(".") + ".x.x" else m.value
            }
            out = IPV6_RE.replace(out) { m ->
                val groups = m.value.split(':')
                val first = groups.first()
                // Only global unicast (2xxx / 3xxx) addresses are shortened.
                if (first.length == 4 && (first[0] == '2' || first[0] == '3')) {
                    // Example: 2001:db8:85a3::1 becomes 2001:db8:….
                    groups.take(2).joinToString(":") + ":…"
                } else {
                    m.value
                }
            }
            return out
        }

        private fun isPublicV4(ip: String): Boolean {
            val p = ip.split('.').mapNotNull { it.toIntOrNull() }
            if (p.size != 4 || p.any { it > 255 }) return false
            return when {
                p[0] == 10 || p[0] == 127 || p[0] == 0 -> false
                p[0] == 172 && p[1] in 16..31 -> false
                (p[0] == 192 && p[1] == 168) || (p[0] == 169 && p[1] == 254) -> false
                p[0] == 100 && p[1] in 64..127 -> false // Carrier NAT.
                p[0] >= 224 -> false // Multicast, reserved, broadcast.
                ip in PUBLIC_DNS -> false
                else -> true
            }
        }

        private companion object {
            const val MIN_SECRET = 6
            const val HIDDEN = "<скрыто>"

            /** Well-known public DNS resolvers, left visible. */
            val PUBLIC_DNS = setOf(
                "1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4", "9.9.9.9",
                "149.112.112.112", "77.88.8.8", "77.88.8.1", "94.140.14.14",
            )

            val UUID_RE = Regex(
                "\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b"
            )

            // Not part of a longer dotted run of digits.
            val IPV4_RE = Regex("(?<![\\d.])(?:\\d{1,3}\\.){3}\\d{1,3}(?!\\d)(?!\\.\\d)")

            val IPV6_RE = Regex(
                "(?<![\\w:.])[0-9a-fA-F]{1,4}:(?:[0-9a-fA-F]{0,4}:){1,6}[0-9a-fA-F]{0,4}(?![\\w:])"
            )

            fun lower(s: String) = buildString(s.length) { for (c in s) append(c.lowercaseChar()) }
        }
    }
}
