package com.nx.most.desktop

import kotlinx.serialization.Serializable

/**
 * Настройки десктопного приложения.
 */
@Serializable
data class DesktopSettings(
    val mode: ConnectionMode = ConnectionMode.PROXY,
    val autostart: Boolean = false,
    val closeToTray: Boolean = true,
    val trayHintShown: Boolean = false,
    val dnsLeakProtection: Boolean = true,
    val socksPort: Int = 10808,
    val httpPort: Int = 10809,
    val mainWidth: Int = 0,
    val mainHeight: Int = 0,
    val maximized: Boolean = false,
)
