package com.nx.most.pc

/** Фильтр ленты лога. */
internal enum class LogSource(val title: String) {
    /**
     * title is the Russian label shown for each log filter option.
     */
    ALL("Всё"), APP("Приложение"), CORE("Ядро Xray")
}
