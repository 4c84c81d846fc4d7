package com.nx.most.pc

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nx.most.data.Subscription
import com.nx.most.ui.Tip
import com.nx.most.util.formatDuration
import com.nx.most.vpn.VpnState
import kotlinx.coroutines.delay

/** Подписки: красная точка при ошибке обновления, жёлтая — скоро истекает. */
private fun subscriptionsBadge(subs: List<Subscription>, pc: PcColors): Color? {
    val now = System.currentTimeMillis()
    // An update error outranks expiry, so this check must stay first.
    if (subs.any { it.lastError != null }) return pc.bad
    // expire is in seconds, so it is scaled to milliseconds before being compared with a 3-day
    // window of 259,200,000 ms. Already expired subscriptions give a negative gap and also warn.
    if (subs.any { it.expire != null && it.expire * 1000L - now < 3 * 86_400_000L }) return pc.warn
    return null
}

@Composable
private fun NavItem(
    page: Page,
    selected: Boolean,
    compact: Boolean,
    badge: Color?,
    onClick: () -> Unit,
) {
    val pc = localPc.current
    // This source drives hover only. The click has its own source and no indication, so the hover
    // background is the only pointer feedback.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Built as a lambda so the same content can be shown bare or wrapped in Tip.
    val item: @Composable () -> Unit = {
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(
                    when {
                        // Selection wins over hover.
                        selected -> pc.accentSoft
                        hovered -> pc.hover
                        else -> Color.Transparent
                    },
                )
                .hoverable(source)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                )
                .padding(horizontal = if (compact) 0.dp else 12.dp, vertical = if (compact) 10.dp else 10.dp),
            contentAlignment = if (compact) Alignment.Center else Alignment.CenterStart,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box {
                    Icon(
                        page.icon,
                        page.title,
                        Modifier.size(if (compact) 20.dp else 18.dp),
                        tint = if (selected) pc.accent else if (hovered) pc.ink else pc.mute,
                    )
                    // The bgPanel ring keeps the dot apart from the icon it overlaps.
                    if (badge != null) {
                        Box(
                            Modifier
                                .size(7.dp)
                                .align(Alignment.TopEnd)
                                .clip(CircleShape)
                                .background(badge)
                                .border(1.5.dp, pc.bgPanel, CircleShape),
                        )
                    }
                }
                if (!compact) {
                    Spacer(Modifier.width(12.dp))
                    Text(
                        page.title,
                        color = if (selected) pc.ink else if (hovered) pc.ink else pc.mute,
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
    // В компактном режиме иконки совсем без подписи — тултип обязателен.
    if (compact) Tip("${page.title} · ${page.shortcut}") { item() } else item()
}

fun statusColor(vpn: VpnState, pc: PcColors): Color = when (vpn) {
    is VpnState.Connected -> pc.good
    VpnState.Connecting, VpnState.Stopping -> pc.warn
    is VpnState.Failed -> pc.bad
    VpnState.Disconnected -> pc.faint
}

fun statusTitle(vpn: VpnState, brief: Boolean = false): String = when (vpn) {
    is VpnState.Connected -> "Подключено"
    VpnState.Connecting -> "Подключение…"
    VpnState.Stopping -> "Отключение…"
    is VpnState.Failed -> if (brief) "Ошибка" else "Ошибка подключения"
    VpnState.Disconnected -> "Не подключено"
}

/** Туннель поднят либо поднимается. */
val VpnState.active: Boolean get() = this is VpnState.Connected || this == VpnState.Connecting

/** Сколько времени туннель уже поднят — обновляется раз в секунду, по границе секунды. */
@Composable
fun connectedFor(vpn: VpnState): String? {
    // Any other state returns before produceState is called, so the ticking coroutine leaves
    // composition and stops.
    val connected = vpn as? VpnState.Connected ?: return null
    val since = connected.since
    // Keyed on since, so a new connection restarts the ticker. Starting from the current time
    // gives a correct duration on the first frame.
    val now by produceState(System.currentTimeMillis(), since) {
        while (true) {
            value = System.currentTimeMillis()
            // Waits until the next whole second. For example, at 350 ms past a second it waits 650
            // ms. The remainder is 0..999, so the delay is always 1..1000 ms.
            delay(1000L - System.currentTimeMillis() % 1000L)
        }
    }
    return formatDuration(now - since)
}
