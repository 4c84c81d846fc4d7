/*
 * Builds the desktop window shell. PcRoot collects the view-model's flows, sends messages to a
 * snackbar host and applies tray tab requests. While connected it samples traffic once a second,
 * and it picks either a narrow-window notice or the layout of title bar, sidebar and content. The
 * title bar holds connection-mode chips, the add menu, subscription refresh, and VPN status with
 * its toggle; the sidebar lists pages with a subscription health badge, and AppContent switches on
 * ui.page. PcUi carries the shared state (page, modal, history, qrBusy, vm), and Modals and
 * ImportDialog are emitted after the layout so they draw above it.
 */
package com.nx.most.pc

import android.text.format.DateUtils
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AddLink
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Screenshot
import androidx.compose.material.icons.rounded.Subscriptions
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.nx.most.BuildConfig
import com.nx.most.data.Subscription
import com.nx.most.data.displayName
import com.nx.most.desktop.ConnectionMode
import com.nx.most.desktop.DesktopStore
import com.nx.most.ui.Tab
import com.nx.most.ui.Tip
import com.nx.most.util.formatDuration
import com.nx.most.vpn.VpnState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** 桌面根：标题 + 左导航 + 内容的壳 + 全局 Toast / 配置导入弹框；监听托盘 openTab。 */
@Composable
fun PcRoot(ui: PcUi, onToggleVpn: () -> Unit) {
    val vm = ui.vm
    val pc = LocalPc.current
    // Remembered here and passed to AppTitleBar, so messages collected below appear in the
    // SnackbarHost drawn inside the title bar.
    val toasts = remember { SnackbarHostState() }
    val vpn by vm.vpnState.collectAsState()
    val pendingImport by vm.pendingImport.collectAsState()
    val openTab by vm.openTab.collectAsState()

    LaunchedEffect(Unit) {
        // collectLatest cancels the pending showSnackbar call when a newer message arrives, so the
        // newest message replaces the one on screen instead of queueing behind it.
        vm.messages.collectLatest { msg -> showMessage(toasts, msg) }
    }
    // Keyed on openTab, so the effect reruns for each new request.
    LaunchedEffect(openTab) {
        val t = openTab ?: return@LaunchedEffect
        // Only Tab.SETTINGS maps to the settings page; any other tab opens Connect.
        ui.page = if (t == Tab.SETTINGS) Page.SETTINGS else Page.CONNECT
        // Resetting the request to null means a later request for the same tab changes the key
        // again and is handled, instead of being ignored as unchanged.
        vm.requestTab(null)
    }
    val isConnected = vpn is VpnState.Connected
    // 连接期间每秒采样一次流量
    LaunchedEffect(isConnected) {
        // Runs whenever isConnected flips, so the history is emptied both on connect and on
        // disconnect, and each session's graph starts empty.
        ui.history.clear()
        // isConnected is captured when the effect starts and cannot change inside it; the loop
        // ends when the key changes and the effect is cancelled at delay. After five connected
        // seconds the history holds five samples.
        while (isConnected) { delay(1_000); ui.history.add(vm.traffic.value) }
    }

    // BoxWithConstraints supplies maxWidth for the layout choice below.
    BoxWithConstraints(Modifier.fillMaxSize().background(pc.window)) {
        // A 500.dp window shows only the notice; at exactly 540.dp the full layout appears.
        if (maxWidth < 540.dp) {
            // 极窄 fallback：只显示说明性空态。
            AppMark("Окно слишком узкое — растяните его по ширине или пользуйтесь значком в трее: щелчок открывает окно, меню — подключение и сервер.", Modifier.align(Alignment.Center))
        } else {
            Column(Modifier.fillMaxSize()) {
                AppTitleBar(ui, vpn, toasts, onToggleVpn)
                HDivider()
                // weight(1f) gives the sidebar and content all the height left under the 52.dp
                // title bar and the divider.
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    AppSidebar(ui)
                    VDivider()
                    Box(Modifier.weight(1f).fillMaxHeight().background(pc.window)) {
                        AppContent(ui, onToggleVpn, vpn)
                    }
                }
            }
        }
    }

    // 始终置于最上：弹框与配置导入确认
    Modals(ui)
    // The dialog shows only while a pending import exists; confirming or cancelling goes straight
    // to the view-model.
    pendingImport?.let { ImportDialog(it, vm::confirmImport, vm::cancelImport) }
}

/** Shows a toast message as a snackbar; messages longer than 70 chars stay longer. */
internal suspend fun showMessage(toasts: SnackbarHostState, message: String) {
    // A 70-character message is Short and a 71-character one is Long.
    val duration = if (message.length > 70) SnackbarDuration.Long else SnackbarDuration.Short
    toasts.showSnackbar(message, duration = duration)
}

@Composable
private fun Toast(text: String) {
    val pc = LocalPc.current
    // Shadow comes before clip so the shadow is not cut off, and the 560.dp cap makes long
    // messages wrap.
    Box(
        modifier = Modifier
            .widthIn(max = 560.dp)
            .shadow(14.dp, RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .background(pc.inverse)
            .padding(horizontal = 18.dp, vertical = 11.dp),
    ) { Text(text, color = pc.onInverse, style = PcType.body) }
}

/** Логотип с пояснением — для пустого или слишком узкого окна. */
@Composable
fun AppMark(text: String, modifier: Modifier = Modifier) {
    val pc = LocalPc.current
    // The 360.dp cap keeps the explanatory text in a narrow, centred column.
    Column(modifier.widthIn(max = 360.dp).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A 44.dp rounded tile tinted with the accent at 14% alpha, with the mark drawn over it in
        // full accent colour.
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(pc.accent.copy(alpha = 0.14f))) {
            NxSectionMark(pc.accent, Modifier.size(44.dp))
        }
        Spacer(Modifier.height(14.dp))
        Text(text, color = pc.muted, style = PcType.small, textAlign = TextAlign.Center)
    }
}

// ── Title bar ────────────────────────────────────────────────────────────────

/**
 * Строка над страницами: режим подключения, добавление серверов, обновление подписок
 * и состояние VPN с переключателем. Всплывающие сообщения показываются по её центру.
 */
@Composable
fun AppTitleBar(ui: PcUi, vpn: VpnState, toasts: SnackbarHostState, onToggleVpn: () -> Unit) {
    val pc = LocalPc.current
    // Read directly from DesktopStore rather than the view-model; its mode decides which chip is
    // highlighted.
    val desktop by DesktopStore.settings.collectAsState()
    val refreshing by ui.vm.refreshing.collectAsState()
    // zIndex keeps a tall toast above the page below, which the Column would otherwise draw later.
    Box(Modifier.fillMaxWidth().height(52.dp).zIndex(1f).background(pc.sidebar)) {
        Row(
            Modifier.fillMaxSize().padding(start = 14.dp, end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One chip per ConnectionMode entry; only the entry equal to the stored mode is drawn
            // as selected.
            for (mode in ConnectionMode.entries) {
                TopbarAction(mode.title, desktop.mode == mode) { ui.chooseMode(mode) }
            }
            // The weighted spacer pushes the add, refresh and status controls to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            AddMenu(ui)
            // While a refresh runs, a spinner in a fixed 34.dp box replaces the button, which also
            // blocks another refresh.
            if (refreshing) {
                Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) { Spinner(18.dp) }
            } else {
                PcIconButton(Icons.Rounded.Refresh, "Обновить подписки · F5", { ui.vm.refreshAll() })
            }
            Spacer(Modifier.width(8.dp))
            VpnStatus(ui, vpn, onToggleVpn)
        }
        // Aligned to the top centre of the bar; unbounded wrapContentHeight lets a wrapped toast
        // grow taller than the 52.dp bar.
        SnackbarHost(
            toasts,
            Modifier.align(Alignment.TopCenter).padding(top = 5.dp).wrapContentHeight(Alignment.Top, unbounded = true),
        ) { data -> Toast(data.visuals.message) }
    }
}

/** Кнопка «Добавить»: вставка ссылок, подписка и QR-код с экрана, из файла или буфера. */
@Composable
private fun AddMenu(ui: PcUi) {
    // Local to this button; the menu closes through the dismiss callback or through pick.
    var open by remember { mutableStateOf(false) }
    Box {
        // Disabled while a QR scan is in progress.
        PcIconButton(Icons.Rounded.Add, "Добавить серверы или подписку", { open = true }, enabled = !ui.qrBusy)
        PcMenu(open, { open = false }) {
            // Closes the menu first, then runs the chosen action.
            fun pick(action: () -> Unit): () -> Unit = { open = false; action() }
            PcMenuItem("Вставить из буфера · Ctrl+V", pick { ui.pasteClipboard() }, Icons.Rounded.ContentPaste)
            PcMenuItem("Ссылки на серверы…", pick { ui.modal = Modal.PasteLinks() }, Icons.Rounded.AddLink)
            PcMenuItem("Подписка по адресу…", pick { ui.modal = Modal.AddSubscription }, Icons.Rounded.Subscriptions)
            PcMenuItem("QR-код с экрана", pick { ui.scanQr(QrSource.SCREEN) }, Icons.Rounded.Screenshot)
            PcMenuItem("QR-код из файла…", pick { ui.scanQr(QrSource.FILE) }, Icons.Rounded.Image)
            PcMenuItem("QR-код из буфера", pick { ui.scanQr(QrSource.CLIPBOARD) }, Icons.Rounded.QrCodeScanner)
        }
    }
}

@Composable
private fun VpnStatus(ui: PcUi, vpn: VpnState, onToggleVpn: () -> Unit) {
    val pc = LocalPc.current
    val servers by ui.vm.servers.collectAsState()
    val settings by ui.vm.settings.collectAsState()
    // Fallback order: the connected server by id, then the selected server, then the first server,
    // then null. If the connected server was removed from the list, the selected or first one is
    // shown instead.
    val server = (vpn as? VpnState.Connected)?.let { c -> servers.firstOrNull { it.id == c.serverId } }
        ?: servers.firstOrNull { it.id == settings.selectedId }
        ?: servers.firstOrNull()
    // Null unless connected, in which case no time suffix is added.
    val time = connectedFor(vpn)
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusDot(statusColor(vpn, pc), 9.dp)
        Spacer(Modifier.width(9.dp))
        Column(Modifier.widthIn(max = 240.dp)) {
            Text(
                statusTitle(vpn, true) + (time?.let { " · $it" } ?: ""),
                color = pc.text,
                // Tabular figures give every digit the same width, so a changing time keeps its width.
                style = PcType.bodyMedium.copy(fontFeatureSettings = "tnum"),
                maxLines = 1,
            )
            // A null server shows placeholder text.
            Text(
                server?.displayName ?: "Нет серверов",
                color = pc.muted,
                style = PcType.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The toggle is disabled while stopping, and when there is no server to connect to.
        PcToggle(
            checked = vpn.active,
            onCheckedChange = { onToggleVpn() },
            enabled = vpn != VpnState.Stopping && (server != null || vpn.active),
        )
    }
}

@Composable
private fun TopbarAction(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val pc = LocalPc.current
    // Clip comes before background and clickable so both follow the rounded shape; padding comes
    // after clickable so the whole pill responds to clicks.
    Box(
        Modifier
            .height(30.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) pc.selected else pc.hover)
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) pc.text else pc.muted,
            style = PcType.label,
        )
    }
}

@Composable
private fun NxSectionMark(
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Three bars are centred in the box: a short 6×1.25.dp bar at 86% alpha, and two 9.dp strokes
    // offset by ±3.dp and rotated ±50° so they mirror each other.
    Box(modifier.fillMaxSize()) {
        Box(
            Modifier
                .align(Alignment.Center)
                .size(width = 6.dp, height = 1.25.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(color.copy(alpha = 0.86f)),
        )
        Box(
            Modifier
                .align(Alignment.Center)
                .offset(x = (-3).dp)
                .size(width = 1.25.dp, height = 9.dp)
                .rotate(50f)
                .clip(RoundedCornerShape(1.dp))
                .background(color),
        )
        Box(
            Modifier
                .align(Alignment.Center)
                .offset(x = 3.dp)
                .size(width = 1.25.dp, height = 9.dp)
                .rotate(-50f)
                .clip(RoundedCornerShape(1.dp))
                .background(color),
        )
    }
}

// ── Sidebar ──────────────────────────────────────────────────────────────────

/** Левая колонка навигации; уже 1040.dp окна она сворачивается до иконок. */
@Composable
fun AppSidebar(ui: PcUi) {
    // Measured from the window's container width, not from this column's constraints, so a 900.dp
    // window gets the 72.dp icon rail while content is still shown.
    Sidebar(ui, compact = LocalWindowInfo.current.containerDpSize.width < 1040.dp)
}

// Navigation column: the app logo or title and the page items for the expanded or compact layout.
@Composable
private fun Sidebar(ui: PcUi, compact: Boolean) {
    val pc = LocalPc.current
    val subs by ui.vm.subscriptions.collectAsState()
    // Recomputed on every recomposition from the current list and clock, so the colour can change
    // without a subscription update.
    val subsBadge = subscriptionsBadge(subs, pc)
    Column(
        Modifier.width(if (compact) 72.dp else 236.dp).fillMaxHeight()
            .background(pc.sidebar)
            .padding(start = 12.dp, top = 14.dp, end = if (compact) 12.dp else 8.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (compact) Alignment.CenterHorizontally else Alignment.Start
    ) {
        Row(
            Modifier.height(44.dp).padding(start = if (compact) 0.dp else 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The compact rail shows the icon.png image, and the wide column shows the title as
            // text.
            if (compact) {
                Image(
                    painter = painterResource("icon.png"),
                    contentDescription = "T1s",
                    modifier = Modifier.size(30.dp).clip(RoundedCornerShape(8.dp))
                )
            } else {
                Text(
                    "T1s", color = pc.text,
                    style = PcType.heading.copy(fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        Column(Modifier, verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            // One NavItem per Page entry; only the subscriptions item gets the badge.
            for (p in Page.entries) {
                NavItem(p, selected = ui.page == p, compact = compact,
                    badge = if (p == Page.SUBSCRIPTIONS) subsBadge else null) { ui.page = p }
            }
        }
        // The weighted spacer takes all leftover height, which pins the version to the bottom;
        // this relies on the column filling the full height.
        Spacer(Modifier.weight(1f))
        if (!compact) {
            Text(
                "Версия ${BuildConfig.VERSION_NAME}", color = pc.faint, style = PcType.caption,
                modifier = Modifier.padding(start = 10.dp, top = 12.dp)
            )
        }
    }
}

/** Подписки: красная точка при ошибке обновления, жёлтая — скоро истекает. */
private fun subscriptionsBadge(subs: List<Subscription>, pc: PcColors): Color? {
    val now = System.currentTimeMillis()
    // Errors are checked first, so a red badge wins over a yellow one when both apply.
    if (subs.any { it.lastError != null }) return pc.bad
    // expire is multiplied by 1000 to compare with milliseconds. An expiry two days ahead is under
    // three days and gives warn; one already past is negative and also gives warn; null expiry is
    // skipped.
    if (subs.any { it.expire != null && it.expire * 1000L - now < 3 * DateUtils.DAY_IN_MILLIS }) return pc.warn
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
    val pc = LocalPc.current
    // One source is shared by hoverable and clickable, so collectIsHoveredAsState sees the hover
    // events that drive the background.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()

    // Kept as a lambda so the same content can be wrapped in a tooltip in compact mode or used
    // bare otherwise.
    val item: @Composable () -> Unit = {
        Box(
            Modifier
                .then(
                    if (compact) Modifier.size(width = 48.dp, height = 40.dp)
                    else Modifier.fillMaxWidth().height(40.dp),
                )
                .clip(RoundedCornerShape(8.dp))
                .background(
                    when {
                        // Selected takes priority over hover, so a hovered selected item keeps the
                        // selected colour.
                        selected -> pc.selected
                        hovered -> pc.hover
                        else -> Color.Transparent
                    },
                )
                .hoverable(src)
                .clickable(
                    interactionSource = src,
                    indication = null,
                    role = Role.Tab,
                    onClick = onClick,
                )
                .semantics { contentDescription = page.title },
        ) {
            // A 3.dp accent bar at the start edge marks the current page in both layouts.
            if (selected) {
                Box(
                    Modifier
                        .align(Alignment.CenterStart)
                        .width(3.dp)
                        .height(18.dp)
                        .clip(CircleShape)
                        .background(pc.accent),
                )
            }
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(
                        start = if (compact) 0.dp else 14.dp,
                        end = if (compact) 0.dp else 12.dp,
                    ),
                horizontalArrangement = if (compact) Arrangement.Center else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no description of its own because the Box semantics already give
                // page.title, which matters in compact mode where no text is shown.
                Icon(
                    page.icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (selected) pc.text else pc.muted,
                )
                if (!compact) {
                    Spacer(Modifier.width(13.dp))
                    // weight(1f) lets the title fill the row, which pushes the badge dot to the
                    // end.
                    Text(
                        page.title,
                        modifier = Modifier.weight(1f),
                        color = pc.text,
                        maxLines = 1,
                        style = if (selected) PcType.bodyMedium else PcType.body,
                    )
                    badge?.let {
                        StatusDot(
                            color = it,
                            size = 8.dp,
                        )
                    }
                }
            }
            // In compact mode the badge is drawn over the top-end corner of the item.
            badge?.takeIf { compact }?.let {
                StatusDot(
                    color = it,
                    size = 8.dp,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 7.dp, end = 9.dp),
                )
            }
        }
    }
    // В компактном режиме иконки совсем без подписи — тултип обязателен.
    if (compact) Tip("${page.title} · ${page.shortcut}") { item() } else item()
}

// ── Content ──────────────────────────────────────────────────────────────────

/** Текущая страница. */
@Composable
fun AppContent(ui: PcUi, onToggleVpn: () -> Unit, vpn: VpnState) {
    // Exhaustive over Page, so adding a page requires a branch here.
    when (ui.page) {
        Page.CONNECT -> ConnectPage(ui, onToggleVpn)
        Page.SUBSCRIPTIONS -> SubscriptionsPage(ui)
        Page.SETTINGS -> SettingsPage(ui)
        Page.LOGS -> LogsPage(ui)
    }
}

// ── VPN status helpers ───────────────────────────────────────────────────────

fun statusColor(vpn: VpnState, pc: PcColors): Color = when (vpn) {
    is VpnState.Connected -> pc.good
    // Both transitional states share the warning colour.
    VpnState.Connecting, VpnState.Stopping -> pc.warn
    is VpnState.Failed -> pc.bad
    VpnState.Disconnected -> pc.faint
}

/**
 * brief only shortens the Failed title; every other state reads the same.
 */
fun statusTitle(vpn: VpnState, brief: Boolean = false): String = when (vpn) {
    is VpnState.Connected -> "Подключено"
    VpnState.Connecting -> "Подключение…"
    VpnState.Stopping -> "Отключение…"
    is VpnState.Failed -> if (brief) "Ошибка" else "Ошибка подключения"
    VpnState.Disconnected -> "Не подключено"
}

/**
 * Туннель поднят либо поднимается. Connecting also counts as active, so the toggle disconnects
 * during an attempt.
 */
val VpnState.active: Boolean get() = this is VpnState.Connected || this == VpnState.Connecting

/** Сколько времени туннель уже поднят — обновляется раз в секунду, по границе секунды. */
@Composable
fun connectedFor(vpn: VpnState): String? {
    // Returns before produceState starts, so no ticker runs unless connected.
    val connected = vpn as? VpnState.Connected ?: return null
    val since = connected.since
    // Keyed on since, so a new connection restarts the ticker, and the first value is the current
    // time.
    val now by produceState(System.currentTimeMillis(), since) {
        while (true) {
            value = System.currentTimeMillis()
            // Sleeps until the next whole second: at 12_345 ms it waits 655 ms and wakes at
            // 13_000, so the shown seconds change on the second boundary.
            delay(1000L - System.currentTimeMillis() % 1000L)
        }
    }
    // Elapsed milliseconds since the connection started are turned into text by formatDuration.
    return formatDuration(now - since)
}
