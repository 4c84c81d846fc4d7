/*
 * Names the selectable Xray log levels, pairing a display title and description with the level
 * string Xray expects; serializable so the choice can be stored.
 */
package com.nx.most.data

import kotlinx.serialization.Serializable

@Serializable
enum class LogLevel(val title: String, val xray: String, val description: String) {
    ERROR("Только ошибки", "error", "Ошибки ядра Xray: сбои подключения и конфигурации"),
    WARNING("Предупреждения", "warning", "Ошибки и предупреждения: обрывы, отказы сервера. По умолчанию"),
    INFO("Подробно", "info", "Плюс каждое соединение: какой сайт, через VPN или напрямую"),
    DEBUG("Отладка", "debug", "Всё, включая DNS-запросы. Журнал быстро растёт"),
}
