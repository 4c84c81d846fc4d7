/*
 * Log source choices, each paired with the title shown for it.
 */
package com.nx.most.ui

internal enum class LogFilter(val title: String) {
    ALL("Всё"),
    APP("Приложение"),
    CORE("Ядро Xray"),
}
