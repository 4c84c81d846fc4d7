package com.nx.most.desktop

// Стек обработчиков кнопки «назад» для десктопа.
// При back срабатывает последний добавленный включённый обработчик.
object BackDispatcher {
    class Handler(val enabled: () -> Boolean, val onBack: () -> Unit)
    private val handlers = ArrayList<Handler>()

    /**
     * The same Handler instance must be passed to remove, because Handler has no equals override
     * and is compared by identity.
     */
    fun add(h: Handler) { synchronized(handlers) { handlers.add(h) } }
    fun remove(h: Handler) { synchronized(handlers) { handlers.remove(h) } }

    // true, если обработчик нашёлся и сработал
    fun back(): Boolean {
        // Only the search runs under the lock. onBack runs after it is released, so a handler can
        // add or remove handlers without changing the list mid-scan.
        val h = synchronized(handlers) { handlers.lastOrNull { it.enabled() } }
        if (h != null) { h.onBack(); return true }
        return false
    }
}
