package android.content

import android.net.ConnectivityManager
import java.io.File

/**
 * Мини-мост `android.content.Context` на ПК. Хранит только
 * `filesDir` — директорию для приватных файлов приложения.
 *
 * Свойство `applicationContext` возвращает сам `Context`: на ПК нет
 * изоляции приложений, а `packageName` — фиксированное имя.
 */
open class Context(val filesDir: File) {
    /**
     * Always returns this same object, so a subclass such as Application is its own application
     * context.
     */
    open val applicationContext: Context get() = this

    /** На ПК псевдо-имя, по которому можно «опознать» приложение. */
    val packageName: String get() = "com.nx.most"

    /**
     * Возвращает мини-реализацию запрошенного системного сервиса. Любой
     * запрос кроме `ClipboardManager` и `ConnectivityManager`
     * бросает [UnsupportedOperationException], чтобы сразу выявить
     * попытку использовать не реализованную фичу.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getSystemService(type: Class<T>): T =
        when (type) {
            // A new manager is built on every call; the shown managers keep no state, so separate
            // instances behave the same.
            ClipboardManager::class.java -> ClipboardManager() as T
            // Any other class falls through to the exception below, so callers must check before
            // requesting other services.
            ConnectivityManager::class.java -> ConnectivityManager() as T
            else -> throw UnsupportedOperationException("getSystemService(${type.name}) на ПК нет")
        }
}
