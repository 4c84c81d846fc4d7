/*
 * Renders the home-screen card for the desktop connection mode. The mode is read from
 * DesktopStore's settings flow and sets the icon and the title, and modeSummary supplies the
 * caption under the title.
 */
package com.nx.most.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lan
import androidx.compose.material.icons.rounded.VpnLock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.nx.most.data.AppSettings
import com.nx.most.desktop.ConnectionMode
import com.nx.most.desktop.DesktopStore

/** Карточка режима подключения: Proxy / TUN и краткое описание под заголовком. */
@Composable
fun HomeExtraCard(settings: AppSettings, onClick: () -> Unit) {
    // Collecting the flow as state makes the card recompose whenever the stored mode changes.
    val desktop by DesktopStore.settings.collectAsStateWithLifecycle()
    val icon = if (desktop.mode == ConnectionMode.TUN) Icons.Rounded.VpnLock else Icons.Rounded.Lan
    HomeLinkCard(icon, desktop.mode.title, modeSummary(desktop.mode), onClick)
}

/**
 * The when has no else branch, so any new ConnectionMode value must get its own summary here
 * before the code compiles.
 */
fun modeSummary(mode: ConnectionMode): String = when (mode) {
    ConnectionMode.PROXY -> "Браузеры и большинство программ — через VPN"
    ConnectionMode.TUN -> "Весь трафик компьютера — через VPN"
}
