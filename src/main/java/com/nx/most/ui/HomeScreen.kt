package com.nx.most.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.nx.most.data.displayName
import com.nx.most.data.protocolLabel
import com.nx.most.ui.theme.card
import com.nx.most.ui.theme.screen
import com.nx.most.vpn.VpnState
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

// Главная: кнопка подключения, выбранный сервер и режим работы.
@Composable
fun HomeScreen(
    vm: MainViewModel,
    snackbar: SnackbarHostState,
    onToggleVpn: () -> Unit,
    onOpenServers: () -> Unit,
    onOpenApps: () -> Unit,
) {
    val vpn by vm.vpnState.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val servers by vm.servers.collectAsStateWithLifecycle()
    val latencies by vm.latencies.collectAsStateWithLifecycle()
    val haptic = LocalHapticFeedback.current
    // Текущее состояние пропускается: отклик только на смену подключения, не на открытие экрана.
    LaunchedEffect(Unit) {
        VpnStateKindFlow(vm.vpnState.drop(1)).distinctUntilChanged().collect(VpnStateHapticCollector(haptic))
    }
    val selected = servers.firstOrNull { it.id == settings.selectedId }

    Scaffold(
        topBar = { TopAppBar(title = { BarTitle("T1s") }, colors = screenBarColors()) },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.screen,
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ConnectButton(vpn, onToggleVpn)
            Column(Modifier.widthIn(max = 560.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                HomeLinkCard(
                    Icons.Rounded.Dns,
                    selected?.displayName ?: "Сервер не выбран",
                    selected?.let { s ->
                        listOfNotNull(s.protocolLabel, latencies[s.id]?.let { if (it < 0) "нет связи" else "$it мс" })
                            .joinToString(" · ")
                    } ?: "Добавьте или выберите сервер",
                    onOpenServers,
                )
                HomeExtraCard(settings, onOpenApps)
            }
        }
    }
}

// Большая круглая кнопка: цвет и подпись — по состоянию VPN.
@Composable
private fun ConnectButton(vpn: VpnState, onToggleVpn: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val on = vpn is VpnState.Connected
    val container by animateColorAsState(if (on) colors.primary else colors.secondaryContainer, label = "connectBg")
    val content = if (on) colors.onPrimary else colors.onSecondaryContainer
    Surface(
        onClick = onToggleVpn,
        enabled = vpn != VpnState.Stopping,
        shape = CircleShape,
        color = container,
        contentColor = content,
        modifier = Modifier.padding(top = 24.dp).size(168.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Icon(Icons.Rounded.PowerSettingsNew, null, Modifier.size(56.dp))
        }
    }
    val status = when (vpn) {
        is VpnState.Connected -> "Подключено"
        VpnState.Connecting -> "Подключение…"
        VpnState.Stopping -> "Отключение…"
        is VpnState.Failed -> "Ошибка: ${vpn.message}"
        VpnState.Disconnected -> "Отключено"
    }
    Text(
        status,
        style = MaterialTheme.typography.titleMedium,
        color = if (vpn is VpnState.Failed) colors.error else colors.onSurface,
    )
}

// Карточка-ссылка на другой экран: значок, заголовок, пояснение и стрелка.
@Composable
fun HomeLinkCard(icon: ImageVector, title: String, summary: String, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        color = colors.card,
    ) {
        Row(
            Modifier.clickable(onClick = onClick).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBubble(icon)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(summary, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant)
            }
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = colors.onSurfaceVariant)
        }
    }
}
