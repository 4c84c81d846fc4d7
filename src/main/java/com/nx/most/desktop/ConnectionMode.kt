/*
 * Lists the two routing modes, each carrying a display title.
 */
package com.nx.most.desktop

// Режим маршрутизации.
enum class ConnectionMode(val title: String) {
    PROXY("Системный прокси"),
    TUN("VPN для всей системы"),
}
