package com.nx.most.pc

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nx.most.data.Protocol
import com.nx.most.data.ServerProfile
import com.nx.most.data.flag
import com.nx.most.data.protocolLabel
import com.nx.most.ui.protocolColor
import com.nx.most.ui.theme.flagFont
import com.nx.most.vpn.VpnState
import kotlinx.coroutines.delay

/** Основной PC-макет: сайдбар + контентная область. */
@Composable
fun PcRoot(vm: MainViewModel) {
    val navState = rememberSaveable { mutableStateOf(PcNav.Dashboard) }
    val nav = navState.value
    val setNav: (PcNav) -> Unit = { navState.value = it }

    var logsInitialTab by rememberSaveable { mutableIntStateOf(0) }
    var logsHighlight by rememberSaveable { mutableIntStateOf(0) }
    // The tab and highlight are stored before switching to Logs, so PcLogs receives both in the
    // same recomposition. All three survive recreation.
    fun openLogs(tab: Int, highlight: Int = 0) {
        logsInitialTab = tab; logsHighlight = highlight; navState.value = PcNav.Logs
    }

    val vpnState = vm.vpnState.collectAsState().value
    val isRunning = vpnState.active
    // The lambda captures `isRunning` from this composition and is rebuilt when vpnState changes.
    val onToggleVpn: () -> Unit = { if (isRunning) vm.disconnect() else vm.connect() }

    val ui = PcUi(
        vm = vm,
        nav = nav,
        setNav = setNav,
        openLogs = ::openLogs,
        logTab = logsInitialTab,
        highlight = logsHighlight,
    )

    // Nested sections read colours through localPc, so they must be composed inside this provider.
    CompositionLocalProvider(localPc provides PcTokens.current) {
        val pc = localPc.current
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(pc.bg)
                .windowInsetsPadding(WindowInsets.systemBars),
        ) {
            Sidebar(
                nav = nav,
                onNav = setNav,
                vpn = vpnState,
                isRunning = isRunning,
                onToggleVpn = onToggleVpn,
                vm = vm,
            )
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                TitleBar()
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    when (nav) {
                        PcNav.Dashboard -> PcDashboard(ui, vpnState, onToggleVpn)
                        PcNav.Servers -> PcServers(ui)
                        PcNav.Apps -> PcApps(ui)
                        PcNav.Settings -> PcSettings(ui)
                        PcNav.Logs -> PcLogs(ui)
                    }
                }
            }
        }
    }
}

/** Общие данные для разделов. */
internal class PcUi(
    val vm: MainViewModel,
    val nav: PcNav,
    val setNav: (PcNav) -> Unit,
    val openLogs: (Int, Int) -> Unit,
    val logTab: Int,
    val highlight: Int,
)

/**
 * Connecting also counts as active, so the toggle disconnects and the button reads "Отключить"
 * during an attempt.
 */
internal val VpnState.active: Boolean get() = this is VpnState.Connected || this is VpnState.Connecting

/** Цвет точки статуса. */
fun statusColor(vpn: VpnState, pc: PcColors): Color = when (vpn) {
    is VpnState.Connected -> pc.green
    is VpnState.Connecting -> pc.amber
    is VpnState.Error -> pc.red
    else -> pc.muted
}

/**
 * There is no else branch, so every VpnState must be listed here.
 */
fun statusTitle(vpn: VpnState, compact: Boolean = false): String = when (vpn) {
    is VpnState.Connected -> "Подключено"
    VpnState.Connecting -> "Подключение…"
    VpnState.Stopping -> "Отключение…"
    is VpnState.Error -> "Ошибка подключения"
    VpnState.Disconnected -> "Не подключено"
}

/** Считает длительность подключения и отдаёт её как короткую строку каждую секунду. */
@Composable
fun connectedFor(vpn: VpnState): String {
    var since by remember { mutableLongStateOf(0L) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts on every new VpnState value. Elapsed time is reset only when the state
    // leaves Connected, so a fresh Connected value keeps the first start time.
    LaunchedEffect(vpn) {
        if (vpn is VpnState.Connected) {
            // Only the first Connected value sets the start time. Later Connected values with
            // another start time do not move it.
            if (since == 0L) since = vpn.since
            // This loop runs until the key changes or the composable leaves, updating `now` once a
            // second to trigger recomposition.
            while (true) {
                now = System.currentTimeMillis()
                delay(1000)
            }
        } else since = 0L
    }
    // Before the effect has set the start time, the first frame shows "—" rather than time since
    // the epoch.
    if (vpn !is VpnState.Connected || since == 0L) return "—"
    // Clamped to zero so a start time in the future, for example after a clock change, never shows
    // a negative duration.
    val sec = ((now - since) / 1000).coerceAtLeast(0)
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = sec % 60
    // Hours appear only when nonzero. For example, 3725 s gives "01:02:05" and 125 s gives
    // "02:05".
    return if (h > 0) "%02d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

@Composable
private fun StatusCard(ui: PcUi, vpn: VpnState, onToggleVpn: () -> Unit) {
    val pc = localPc.current
    val servers by ui.vm.servers.collectAsState()
    val settings by ui.vm.settings.collectAsState()
    // The server is picked in order: the connected one, then the selected one, then the first in
    // the list, and null only when the list is empty.
    val active = (vpn as? VpnState.Connected)?.let { c -> servers.firstOrNull { it.id == c.serverId } }
        ?: servers.firstOrNull { it.id == settings.selectedId }
        ?: servers.firstOrNull()
    val elapsed = connectedFor(vpn)
    PcCard(Modifier.fillMaxWidth(), PaddingValues(start = 14.dp, end = 12.dp, top = 12.dp, bottom = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // точка статуса с пульсом
            val dotColor = statusColor(vpn, pc)
            val pulse = rememberInfinite(if (vpn.active) 1.4f else 1f, 900, "dot")
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .background(dotColor.copy(alpha = if (vpn.active) pulse else 0.6f), CircleShape),
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = statusTitle(vpn) + if (vpn is VpnState.Connected) " · $elapsed" else "",
                    style = PcType.bodyB, color = pc.text,
                )
                Spacer(Modifier.height(5.dp))
                // карточка активного сервера
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(pc.field)
                        .border(1.dp, pc.fieldBorder, RoundedCornerShape(10.dp))
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                ) {
                    ServerBadge(active, size = 18.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(active?.name ?: "Сервер не выбран", style = PcType.caption, color = pc.text2, maxLines = 1)
                    Spacer(Modifier.width(8.dp))
                    Dot()
                }
            }
            PcButton(text = if (vpn.active) "Отключить" else "Подключить", onClick = onToggleVpn)
        }
    }
}

@Composable
private fun CompactStatus(vpn: VpnState, onToggleVpn: () -> Unit) {
    val pc = localPc.current
    val color = statusColor(vpn, pc)
    PcIconButton(
        icon = Icons.Rounded.PowerSettingsNew,
        contentDescription = (statusTitle(vpn) + if (vpn.active) " — отключить" else " — подключить"),
        onClick = onToggleVpn,
        enabled = vpn != VpnState.Stopping,
        tint = if (vpn is VpnState.Disconnected) pc.muted else color,
        size = 44.dp, iconSize = 22.dp,
    )
}

@Composable
fun ServerBadge(server: ServerProfile?, size: Dp = 32.dp) {
    val pc = localPc.current
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.25f))
            .background(pc.field),
    ) {
        val flag = server?.flag
        val font = flagFont
        // The flag is drawn only when both the flag and the flag font exist. Otherwise a protocol
        // text label is used.
        if (flag != null && font != null) {
            Text(flag, fontFamily = font, fontSize = (size.value * 0.55f).sp)
        } else if (server != null) {
            // XRAY_JSON takes the first three characters of its label, uppercased, instead of the
            // protocol short name.
            val short = if (server.protocol == Protocol.XRAY_JSON)
                server.protocolLabel.take(3).uppercase()
            else server.protocol.short
            Text(
                short, color = protocolColor(server),
                style = PcType.caption.copy(fontSize = (size.value * 0.33f).sp, fontWeight = FontWeight.Bold),
                maxLines = 1,
            )
        }
    }
}
