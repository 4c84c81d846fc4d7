package com.nx.most.desktop

import com.nx.most.core.GeoFiles
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Процесс ядра. Конфиг идёт через stdin. Из вывода (stdout и stderr вместе)
 * храним только последние строки.
 */
class XrayProcess private constructor(
    private val process: Process,
    private val tail: ArrayDeque<String>,
    private val reader: Thread,
) {
    val alive: Boolean get() = process.isAlive
    val pid: Long get() = process.pid()

    fun output(): String = synchronized(tail) { tail.joinToString("\n") }

    /**
     * Причина именно падения, а не любая ошибка при работе.
     */
    fun failure(): String? {
        // Если процесс уже завершился, даём потоку чтения дочитать вывод.
        if (!process.isAlive) runCatching { reader.join(1000) }
        val lines = synchronized(tail) { tail.toList() }
        // A line containing "failed to" in any case takes priority; otherwise the last non-blank
        // line that is not the version banner is used. Returns null when neither exists.
        val line = lines.lastOrNull {
            it.contains("Failed to start") || it.lowercase().contains("failed to")
        } ?: lines.lastOrNull {
            it.isNotBlank() && !it.startsWith("Xray ") && !it.startsWith("A unified")
        } ?: return null
        // Of "main: Failed to start: bad port", only "bad port" is returned.
        return if (line.contains("Failed to start: ")) {
            line.substringAfter("Failed to start: ").trim()
        } else {
            line.trim()
        }
    }

    /**
     * Последняя строка с ошибкой, кроме предупреждений об устаревших полях
     * и строк "core: xray".
     */
    fun problem(): String? {
        val lines = synchronized(tail) { tail.toList() }
        return lines
            .lastOrNull {
                val l = it.lowercase()
                ("failed" in l || "[error]" in l) && "deprecated" !in l && "core: xray" !in l
            }
            ?.trim()
    }

    fun stop() {
        if (!process.isAlive) return
        // Сначала обычное завершение, через 3 секунды - принудительное.
        process.destroy()
        // A waitFor that throws counts as not exited, so the process is then killed forcibly.
        if (!runCatching { process.waitFor(3, TimeUnit.SECONDS) }.getOrDefault(false)) {
            process.destroyForcibly()
            runCatching { process.waitFor(3, TimeUnit.SECONDS) }
        }
    }

    /**
     * Blocks an IO thread until exit and returns the exit code.
     */
    suspend fun awaitExit(): Int = withContext(Dispatchers.IO) { process.waitFor() }

    companion object {
        private const val TAIL = 40

        fun start(config: String): XrayProcess {
            val bin = DesktopApp.xray
            if (!bin.isFile) throw IOException("не найдено ядро: ${bin.path}")

            val assets = GeoFiles.dir(DesktopApp.context).apply { mkdirs() }

            val p = ProcessBuilder(bin.path, "run", "-c", "stdin:")
                .directory(DesktopApp.binDir)
                .redirectErrorStream(true)
                .apply { environment()["XRAY_LOCATION_ASSET"] = assets.absolutePath }
                .start()
            // Called right after start, before the config is written, so the process is handed
            // over as early as possible.
            Win.adopt(p)

            val tail = ArrayDeque<String>()
            // Keeps at most TAIL (40) lines: once full, each new line evicts the oldest, so the
            // 41st line drops the 1st. Every read and write of tail locks on tail itself.
            val reader = thread(name = "xray-out-${p.pid()}", isDaemon = true) {
                runCatching {
                    p.inputStream.bufferedReader().forEachLine { line ->
                        synchronized(tail) {
                            if (tail.size >= TAIL) tail.removeFirst()
                            tail.addLast(line)
                        }
                    }
                }
            }

            try {
                // Closing stdin after writing is what lets the core see the end of the config
                // given as "stdin:"; the reader thread starts first so a full output pipe cannot
                // block this write.
                p.outputStream.use { it.write(config.toByteArray()) }
            } catch (_: IOException) {
                // Процесс мог завершиться до того, как конфиг дописан.
            }
            return XrayProcess(p, tail, reader)
        }

        /** Порт, выданный системой. Сокет закрывается сразу, так что порт
         * может успеть занять кто-то другой. */
        fun freePort(): Int = ServerSocket(0).use { it.localPort }

        /** Свободен ли порт на 127.0.0.1: пробуем его занять. */
        fun portFree(port: Int): Boolean = runCatching {
            ServerSocket().use {
                // With address reuse off, a port left in TIME_WAIT is also reported as busy.
                it.reuseAddress = false
                it.bind(InetSocketAddress("127.0.0.1", port))
            }
        }.isSuccess

        /** Слушает ли кто-то порт на 127.0.0.1 (таймаут подключения 300 мс). */
        fun listening(port: Int): Boolean = runCatching {
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) }
        }.isSuccess
    }
}
