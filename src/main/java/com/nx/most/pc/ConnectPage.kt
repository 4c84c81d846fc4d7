/*
 * Renders the desktop connection screen: a header with paste and test-all actions, a status card
 * with live speed, a filter row and a grouped, collapsible server list. All state is read from
 * PcUi and its view model as flows collected into Compose state, so any upstream change recomposes
 * the page. Actions go back through view model calls (select, test, toggle, delete) or through
 * PcUi for the clipboard, dialogs and confirmations. serverGroups is the one pure step: it splits
 * servers by subscription, filters each group and drops empty ones, and both the visible list and
 * the test-all order come from its result.
 */
package com.nx.most.pc

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nx.most.data.MANUAL_GROUP
import com.nx.most.data.ServerFilter
import com.nx.most.data.ServerProfile
import com.nx.most.data.Subscription
import com.nx.most.data.displayName
import com.nx.most.data.flag
import com.nx.most.data.protocolLabel
import com.nx.most.data.transportSummary
import com.nx.most.desktop.DesktopStore
import com.nx.most.ui.latencyColor
import com.nx.most.util.formatBytes
import com.nx.most.util.serversCount
import com.nx.most.vpn.Traffic
import com.nx.most.vpn.VpnState

/** Страница подключения: состояние и скорость, фильтры и список серверов по группам. */
@Composable
fun ConnectPage(ui: PcUi, onToggleVpn: () -> Unit) {
    // Short alias; every action on this page goes through the same view model.
    val vm = ui.vm
    val vpn by vm.vpnState.collectAsState()
    val servers by vm.servers.collectAsState()
    val subs by vm.subscriptions.collectAsState()
    val settings by vm.settings.collectAsState()
    val latencies by vm.latencies.collectAsState()
    val testing by vm.testing.collectAsState()
    val traffic by vm.traffic.collectAsState()
    val desktop by DesktopStore.settings.collectAsState()
    val filter = ui.filter
    // Groups are rebuilt only when one of these five keys changes. Latencies are a key because the
    // filter receives them, so a finished test can move servers in or out of the list.
    val groups = remember(servers, subs, filter, settings.favoriteIds, latencies) {
        serverGroups(servers, subs, filter, settings.favoriteIds, latencies)
    }
    // Null when no server is selected or the selected id no longer matches any server; StatusPanel
    // then shows a hint and disables Connect unless the tunnel is already active.
    val selected = servers.find { it.id == settings.selectedId }
    // Каждый запрос поиска (Ctrl+F) переводит фокус в строку поиска.
    LaunchedEffect(ui.searchRequests) {
        // The counter starts at 0, so opening the page does not take focus; only later requests
        // raise it. A failed focus request is ignored rather than thrown out of the effect.
        if (ui.searchRequests > 0) runCatching { ui.searchFocus.requestFocus() }
    }
    Column(Modifier.fillMaxSize().padding(start = 28.dp, top = 20.dp, end = 20.dp, bottom = 20.dp)) {
        // The subtitle joins the server count with the title of the desktop mode taken from
        // DesktopStore, not from the view model.
        PageHeader(
            "Подключение",
            "${servers.size.serversCount()} · ${desktop.mode.title}",
            actions = {
                PcButton("Вставить", ui::pasteClipboard, icon = Icons.Rounded.ContentPaste)
                PcButton(
                    if (testing.isEmpty()) "Проверить все" else "Остановить проверку",
                    {
                        // Сначала проверяются серверы в том порядке, в каком они показаны.
                        if (testing.isEmpty()) vm.testAll(groups.flatMap { g -> g.items.map { it.id } })
                        else vm.stopTests()
                    },
                    icon = Icons.Rounded.Speed,
                    enabled = servers.isNotEmpty(),
                )
            },
        )
        Spacer(Modifier.height(14.dp))
        StatusPanel(vpn, selected, traffic, ui.history, onToggleVpn)
        Spacer(Modifier.height(14.dp))
        FilterBar(ui, ServerFilter.protocolsOf(servers))
        Spacer(Modifier.height(12.dp))
        // weight(1f) gives the card all height left under the panels above, so the list scrolls
        // inside the card instead of growing the page.
        PcCard(Modifier.weight(1f).fillMaxWidth(), padding = PaddingValues(0.dp)) {
            Box(Modifier.fillMaxSize()) {
                // The two empty states are checked in this order: no servers at all asks the user
                // to add one, while servers hidden by the filter offer to reset the filters.
                when {
                    servers.isEmpty() -> EmptyState(
                        Icons.Rounded.Dns,
                        "Серверов пока нет",
                        "Скопируйте ссылку на сервер или подписку и вставьте её (Ctrl+V), " +
                            "либо добавьте подписку на странице «Подписки».",
                        Modifier.align(Alignment.Center).padding(24.dp),
                        action = { PcButton("Вставить из буфера", ui::pasteClipboard, kind = ButtonKind.Primary) },
                    )
                    groups.isEmpty() -> EmptyState(
                        Icons.Rounded.SearchOff,
                        "Ничего не найдено",
                        "Под фильтр не подходит ни один сервер.",
                        Modifier.align(Alignment.Center).padding(24.dp),
                        action = { PcButton("Сбросить фильтры", ui::resetFilters) },
                    )
                    else -> {
                        // The scroll state lives in PcUi, so the position is kept across
                        // recompositions and is shared with the scrollbar below.
                        LazyColumn(Modifier.fillMaxSize(), state = ui.serverList, contentPadding = PaddingValues(vertical = 6.dp)) {
                            // Each group emits one header item and, unless collapsed, one item per
                            // server, all in one flat lazy list.
                            for (g in groups) {
                                // При активном фильтре свёрнутые группы раскрыты, иначе найденное не видно.
                                val collapsed = !filter.active && g.key in settings.collapsedGroups
                                // Lazy list keys must be unique: headers get a "g:" prefix and
                                // rows use the group key plus the server id, so a header key never
                                // equals a row key.
                                item(key = "g:" + g.key, contentType = "group") {
                                    GroupHeader(g, collapsed, filter.active) { vm.toggleGroup(g.key) }
                                }
                                // A collapsed group emits only its header; the toggle goes through
                                // the view model, which stores collapsedGroups in settings.
                                if (!collapsed) items(g.items, key = { g.key + ":" + it.id }, contentType = { "server" }) { s ->
                                    ServerRow(
                                        s,
                                        selected = s.id == settings.selectedId,
                                        favorite = s.id in settings.favoriteIds,
                                        latency = latencies[s.id],
                                        testing = s.id in testing,
                                        ui = ui,
                                    )
                                }
                            }
                        }
                        // Drawn over the list at the right edge; it reads the same ui.serverList
                        // state, so the thumb follows the list.
                        VerticalScrollbar(
                            rememberScrollbarAdapter(ui.serverList),
                            Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(horizontal = 2.dp, vertical = 6.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Группы списка: по подписке на каждую, затем добавленные вручную. В группе — серверы, прошедшие
 * [filter]; [ServerGroup.total] — сколько их в группе всего. Пустые после фильтра группы не показываются.
 */
internal fun serverGroups(
    servers: List<ServerProfile>,
    subs: List<Subscription>,
    filter: ServerFilter,
    favoriteIds: Set<String>,
    latencies: Map<String, Int>,
): List<ServerGroup> {
    // Servers with a null subscriptionId fall under the null key and end up in the manual group; a
    // server whose id matches no subscription in subs is in no group.
    val bySub = servers.groupBy { it.subscriptionId }
    // Subscriptions keep their list order and the manual group always comes last. The total of 0
    // here is overwritten below once the filter has run.
    val all = subs.map { sub -> ServerGroup(sub.id, sub.name, sub, bySub[sub.id].orEmpty(), 0) } +
        ServerGroup(MANUAL_GROUP, "Добавленные вручную", null, bySub[null].orEmpty(), 0)
    return all.mapNotNull { g ->
        val items = filter.apply(g.items, favoriteIds, latencies)
        // Example: a subscription with 12 servers of which 3 pass the filter becomes a group with
        // 3 items and total 12, shown as "3 из 12"; with 0 passing, the group is dropped.
        if (items.isEmpty()) null else ServerGroup(g.key, g.title, g.sub, items, g.items.size)
    }
}

/**
 * Status card: a coloured dot with the state title, a detail line and the connect toggle; only
 * while connected does it add speed figures and the chart.
 */
@Composable
private fun StatusPanel(
    vpn: VpnState,
    server: ServerProfile?,
    traffic: Traffic,
    history: SpeedHistory,
    onToggleVpn: () -> Unit,
) {
    val pc = LocalPc.current
    PcCard(Modifier.fillMaxWidth(), padding = PaddingValues(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusDot(statusColor(vpn, pc), 10.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(statusTitle(vpn), color = pc.text, style = PcType.status)
                }
                Spacer(Modifier.height(4.dp))
                // Failed shows its error message; Connected shows the server name plus the time
                // online when connectedFor returns a value; every other state names the selected
                // server or explains that none is selected.
                val detail = when (vpn) {
                    is VpnState.Failed -> vpn.message
                    is VpnState.Connected -> vpn.serverName + (connectedFor(vpn)?.let { " · в сети $it" } ?: "")
                    else -> server?.displayName ?: "Сервер не выбран — добавьте или выберите его в списке"
                }
                Text(
                    detail,
                    modifier = Modifier.padding(start = 20.dp),
                    color = if (vpn is VpnState.Failed) pc.bad else pc.muted,
                    style = PcType.small,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(16.dp))
            // Label and style follow vpn.active, so the same button both starts and stops the
            // tunnel through onToggleVpn.
            PcButton(
                if (vpn.active) "Отключить" else "Подключить",
                onToggleVpn,
                kind = if (vpn.active) ButtonKind.Secondary else ButtonKind.Primary,
                icon = Icons.Rounded.PowerSettingsNew,
                // Без сервера подключаться не к чему; во время отключения кнопка ждёт.
                enabled = vpn != VpnState.Stopping && (server != null || vpn.active),
            )
        }
        // Traffic figures are drawn only while connected; otherwise the card keeps just the status
        // row.
        if (vpn is VpnState.Connected) {
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tabular figures ("tnum") keep digit widths equal, so the numbers do not jitter
                // as they update every second.
                Text("↓ ${formatBytes(traffic.downSpeed)}/с", color = pc.accent, style = PcType.bodyMedium.copy(fontFeatureSettings = "tnum"))
                Spacer(Modifier.width(14.dp))
                Text("↑ ${formatBytes(traffic.upSpeed)}/с", color = pc.good, style = PcType.bodyMedium.copy(fontFeatureSettings = "tnum"))
                Spacer(Modifier.weight(1f))
                Text(
                    "Получено ${formatBytes(traffic.down)} · отправлено ${formatBytes(traffic.up)}",
                    color = pc.faint,
                    style = PcType.small.copy(fontFeatureSettings = "tnum"),
                )
            }
            Spacer(Modifier.height(8.dp))
            SpeedChart(history, pc.accent, pc.good, Modifier.fillMaxWidth().height(56.dp))
        }
    }
}

/** График скорости: линии приёма и отдачи за последние [SpeedHistory.size] секунд. */
@Composable
private fun SpeedChart(history: SpeedHistory, down: Color, up: Color, modifier: Modifier) {
    Canvas(modifier) {
        // Общий масштаб для обеих линий; 1 — чтобы не делить на ноль без трафика.
        val max = maxOf(history.down.maxOrNull() ?: 0L, history.up.maxOrNull() ?: 0L, 1L).toFloat()
        // Spacing between samples is based on the full history length, not on how many samples
        // exist yet. Example: width 300 px and size 61 give 5 px per step; coerceAtLeast(1) avoids
        // dividing by zero when size is 0 or 1.
        val step = size.width / (history.size - 1).coerceAtLeast(1)
        // Upload is drawn first, so the download line lies on top where they cross.
        for ((values, color) in listOf(history.up to up, history.down to down)) {
            // At least two points are needed for a line; a series with fewer is skipped.
            if (values.size < 2) continue
            // Новые значения у правого края.
            val start = size.width - step * (values.size - 1)
            val path = Path()
            values.forEachIndexed { i, v ->
                val p = Offset(start + step * i, size.height - size.height * (v / max))
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            drawPath(path, color, style = Stroke(width = 2.dp.toPx()))
        }
    }
}

/**
 * Search field plus filter chips. Each control writes a field of PcUi directly; the list above
 * reads the combined ui.filter.
 */
@Composable
private fun FilterBar(ui: PcUi, protocols: List<String>) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PcSearchField(
            ui.query,
            { ui.query = it },
            modifier = Modifier.widthIn(min = 200.dp, max = 300.dp),
            placeholder = "Поиск: имя, страна, адрес",
            focusRequester = ui.searchFocus,
        )
        PcChip("Избранные", ui.onlyFavorites, { ui.onlyFavorites = !ui.onlyFavorites }, Icons.Rounded.Star)
        PcChip("Отвечают", ui.onlyAlive, { ui.onlyAlive = !ui.onlyAlive }, Icons.Rounded.NetworkCheck)
        for (p in protocols) {
            // Protocol chips come from the protocols present in the servers; a tap adds the
            // protocol to the selected set or removes it.
            PcChip(p, p in ui.protocols, { ui.protocols = if (p in ui.protocols) ui.protocols - p else ui.protocols + p })
        }
    }
}

/**
 * Header row for one group; a tap anywhere in the row calls onToggle.
 */
@Composable
private fun GroupHeader(g: ServerGroup, collapsed: Boolean, filtered: Boolean, onToggle: () -> Unit) {
    val pc = LocalPc.current
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Rounded.ExpandMore,
            if (collapsed) "Развернуть" else "Свернуть",
            Modifier.size(18.dp).rotate(if (collapsed) -90f else 0f),
            tint = pc.muted,
        )
        Spacer(Modifier.width(6.dp))
        Text(g.title, color = pc.text, style = PcType.section, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false))
        Spacer(Modifier.width(8.dp))
        // With a filter active the count reads "shown of total", for example "3 из 12"; otherwise
        // only the total is shown.
        Text(
            if (filtered) "${g.items.size} из ${g.total}" else g.total.toString(),
            color = pc.faint,
            style = PcType.caption,
        )
        // A red dot marks a subscription whose last update failed; the manual group has no
        // subscription, so it never shows one.
        if (g.sub?.lastError != null) {
            Spacer(Modifier.width(8.dp))
            StatusDot(pc.bad, 7.dp)
        }
    }
}

@Composable
private fun ServerRow(
    s: ServerProfile,
    selected: Boolean,
    favorite: Boolean,
    latency: Int?,
    testing: Boolean,
    ui: PcUi,
) {
    // One list row: select on tap, latency or spinner, a favourite star and a menu of per-server
    // actions.
    val pc = LocalPc.current
    val vm = ui.vm
    // Each row has its own remembered interaction source, used only to track hover for the
    // highlight.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    // Menu open state is local to the row, so only one row's menu reacts to its own button.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .background(
                when {
                    selected -> pc.selected
                    hovered -> pc.hover
                    else -> Color.Transparent
                },
                RoundedCornerShape(8.dp),
            )
            .hoverable(src)
            .clickable { vm.select(s.id) }
            .padding(start = 10.dp, top = 7.dp, end = 4.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A transparent dot on unselected rows keeps names aligned with the selected row.
        StatusDot(if (selected) pc.accent else Color.Transparent, 8.dp)
        Spacer(Modifier.width(10.dp))
        s.flag?.let {
            Text(it, style = PcType.body)
            Spacer(Modifier.width(8.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(s.displayName, color = pc.text, style = if (selected) PcType.bodyMedium else PcType.body,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                listOf(s.protocolLabel, s.description.ifBlank { s.transportSummary }).filter { it.isNotBlank() }.joinToString(" · "),
                color = pc.muted,
                style = PcType.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        // A running test shows a spinner instead of the last result. A negative latency means the
        // server did not answer; no result shows nothing.
        when {
            testing -> Spinner(14.dp)
            latency != null -> Text(
                if (latency < 0) "нет связи" else "$latency мс",
                color = latencyColor(latency, pc.dark, pc.bad),
                style = PcType.caption.copy(fontFeatureSettings = "tnum"),
            )
        }
        Spacer(Modifier.width(6.dp))
        PcIconButton(
            if (favorite) Icons.Rounded.Star else Icons.Rounded.StarBorder,
            if (favorite) "Убрать из избранного" else "В избранное",
            { vm.toggleFavorite(s.id) },
            tint = if (favorite) pc.warn else pc.muted,
        )
        Box {
            PcIconButton(Icons.Rounded.MoreVert, "Действия", { menu = true })
            PcMenu(open = menu, onDismissRequest = { menu = false }) {
                // Disabled while this server is already being tested, so the same server is not
                // queued twice.
                PcMenuItem("Проверить задержку", { menu = false; vm.test(listOf(s.id)) }, Icons.Rounded.Speed, enabled = !testing)
                PcMenuItem("Скопировать ссылку", {
                    menu = false
                    // When the profile has no share link, the raw outbound text is copied instead.
                    ui.copy(s.link.ifBlank { s.rawOutbound }, "Ссылка на сервер скопирована")
                }, Icons.Rounded.ContentCopy)
                PcMenuItem("Сведения", { menu = false; ui.modal = Modal.ServerInfo(s.id) }, Icons.Rounded.Info)
                PcMenuItem("Удалить", {
                    menu = false
                    // Deletion waits for the confirmation dialog; vm.delete runs only if the user
                    // confirms.
                    ui.confirm("Удалить сервер?", "«${s.displayName}» будет удалён из списка.", "Удалить") { vm.delete(s.id) }
                }, Icons.Rounded.Delete, danger = true)
            }
        }
    }
}
