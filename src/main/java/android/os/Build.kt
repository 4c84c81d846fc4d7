package android.os

import java.net.InetAddress

/**
 * Мини-мост `android.os.Build` на ПК. Возвращает человеко-читаемые
 * названия ОС и модели, грубо аналогичные Android-реализации.
 */
object Build {
    val MANUFACTURER: String? = System.getProperty("os.name")
    /** Имя компьютера из `COMPUTERNAME`, иначе имя локального хоста. */
    val MODEL: String? = run {
        // A blank COMPUTERNAME counts as unset, so the lookup falls back to the local host name.
        val hostname = System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() }
        // Stays null if the host name lookup fails.
        hostname ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
    }

    /** `SDK_INT` всегда 0 (в ПК API-уровня нет), `RELEASE` — версия ОС. */
    object VERSION {
        /**
         * Checks of the form SDK_INT >= N are therefore always false here.
         */
        const val SDK_INT: Int = 0
        val RELEASE: String? = System.getProperty("os.version")
    }
}
