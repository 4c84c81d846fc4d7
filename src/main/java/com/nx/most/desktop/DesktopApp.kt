package com.nx.most.desktop

import android.app.Application
import java.io.File
import java.io.RandomAccessFile

// Общие пути и контекст десктоп-версии.
object DesktopApp {
    val isWindows: Boolean =
        (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)

    val dataDir: File by lazy {
        // The system property takes precedence over the environment variable. A blank value in
        // either falls through to the platform default.
        val custom = System.getProperty("most.data.dir") ?: System.getenv("MOST_DATA_DIR")
        (if (!custom.isNullOrBlank()) File(custom)
        else if (isWindows) {
            // Windows: %APPDATA%\T1s; папка Most переносится туда, если её можно переименовать,
            // иначе дальше работаем с Most.
            val base = File(System.getenv("APPDATA") ?: System.getProperty("user.home"))
            migrate(File(base, "Most"), File(base, "T1s"))
        } else {
            val base = File(System.getProperty("user.home"), ".local/share")
            migrate(File(base, "most"), File(base, "t1s"))
        }).also { it.mkdirs() }
    }

    val binDir: File by lazy {
        // Ищем папку, где лежит ядро xray, среди кандидатов по порядку.
        // Если ни в одной его нет, берём первого кандидата, а без кандидатов — текущую папку.
        val candidates = listOfNotNull(
            System.getenv("MOST_BIN_DIR"),
            System.getProperty("compose.application.resources.dir"),
            System.getProperty("most.bin.dir"),
        )
        // The first candidate holding the xray binary wins, so the environment variable outranks
        // the resources dir and the property.
        candidates.map { File(it) }.firstOrNull { File(it, xrayName).isFile }
            ?: candidates.firstOrNull()?.let { File(it) }
            ?: File(".")
    }

    // Application, привязанный к папке данных.
    val context: Application by lazy { Application(dataDir) }

    // Переносит old в new, если new ещё нет, а old существует и не занята живым процессом.
        // Если переименовать не удалось или папка занята, остаёмся на old.
        internal fun migrate(old: File, new: File): File {
            // If new already exists it wins, even if old is still there. If neither exists, new is
            // returned and created by mkdirs.
            if (new.exists() || !old.isDirectory) return new
            // The folder counts as locked when another process holds instance.lock (tryLock
            // returns null) or when probing fails. In either case the rename is skipped.
            return if (!locked(File(old, "instance.lock")) && runCatching { old.renameTo(new) }.getOrDefault(false)) new
            else old
        }

        // Занята ли папка ещё живым процессом.
        private fun locked(f: File): Boolean =
            f.exists() && runCatching { RandomAccessFile(f, "rw").use { it.channel.tryLock()?.release() == null } }.getOrDefault(true)

    val xrayName: String get() = if (isWindows) "xray.exe" else "xray"
    val xray: File get() = File(binDir, xrayName)
}
