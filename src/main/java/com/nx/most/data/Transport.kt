package com.nx.most.data

/**
 * Параметры транспорта.
 *
 *  - network — протокол транспорта (по умолчанию tcp)
 *  - headerType — тип header
 *  - host — Host
 *  - path — путь
 *  - serviceName — имя сервиса
 *  - xhttpMode — режим xhttp
 */
internal data class Transport(
    val network: String = "tcp",
    val headerType: String = "",
    val host: String = "",
    val path: String = "",
    val serviceName: String = "",
    val xhttpMode: String = "",
)
