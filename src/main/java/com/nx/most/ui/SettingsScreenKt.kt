package com.nx.most.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.AltRoute
import androidx.compose.material.icons.automirrored.rounded.Rule
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Lan
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.VpnLock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.nx.most.data.ProviderRouting
import com.nx.most.desktop.ConnectionMode

@Composable
private fun settingsGroupItems(
    onOpenApps: () -> Unit,
    dnsSubtitle: String,
    vm: MainViewModel,
    desktop: State<DesktopSettings>,
    dialog: MutableState<SettingsDialog?>,
    settings: State<AppSettings>,
    scope: ColumnScope,
) {
    // Indices 0 to 4 with count = 5 tell each item its place in the group. Adding or removing a
    // row here means renumbering every index and changing every count.
    SettingsClickItem(
        index = 0,
        count = 5,
        icon = desktopValue(desktop).mode.let { if (it == ConnectionMode.TUN) Icons.Rounded.VpnLock else Icons.Rounded.Lan },
        title = "Режим: ${desktopValue(desktop).mode.title.let { it.replaceFirstChar { c -> c.lowercase() } }}",
        subtitle = modeSummary(desktopValue(desktop).mode),
        onClick = onOpenApps,
    )

    SettingsClickItem(
        index = 1,
        count = 5,
        icon = Icons.Rounded.Dns,
        title = "DNS-сервер",
        subtitle = dnsSubtitle,
        onClick = { dialog.value = SettingsDialog.DNS },
    )

    // Each switch reads its checked state from settings and writes only through the view model.
    // The subtitle follows the same flag, so it changes when the view model updates settings.
    SettingsSwitchItem(
        index = 2,
        count = 5,
        icon = Icons.Rounded.Language,
        title = "IPv6",
        subtitle = if (settingsValue(settings).ipv6) "IPv6-трафик идёт через VPN" else "IPv6 блокируется, чтобы не было утечек",
        checked = settingsValue(settings).ipv6,
        onCheckedChange = { v -> vm.setIpv6(v) },
    )

    SettingsSwitchItem(
        index = 3,
        count = 5,
        icon = Icons.Rounded.Download,
        title = "Торренты напрямую",
        subtitle = if (settingsValue(settings).torrentDirect) "BitTorrent идёт мимо VPN: многие VPN-провайдеры запрещают торренты" else "Торренты идут через VPN, как и всё остальное",
        checked = settingsValue(settings).torrentDirect,
        onCheckedChange = { v -> vm.setTorrentDirect(v) },
    )

    SettingsSwitchItem(
        index = 4,
        count = 5,
        icon = Icons.Rounded.Block,
        title = "Блокировать QUIC",
        subtitle = if (settingsValue(settings).blockQuic) "Через TCP-серверы браузеры переходят с QUIC на TCP — так быстрее" else "QUIC (UDP 443) идёт через сервер как есть",
        checked = settingsValue(settings).blockQuic,
        onCheckedChange = { v -> vm.setBlockQuic(v) },
    )
}

@Composable
private fun LazyItemScope.settingsGroup(
    onOpenApps: () -> Unit,
    dnsSubtitle: String,
    vm: MainViewModel,
    desktop: State<DesktopSettings>,
    dialog: androidx.compose.runtime.MutableState<SettingsDialog?>,
    settings: State<AppSettings>,
) = SettingsGroup {
        // The group's own ColumnScope is passed as scope, so the items are laid out inside the
        // group.
        settingsGroupItems(
            onOpenApps = onOpenApps,
            dnsSubtitle = dnsSubtitle,
            vm = vm,
            desktop = desktop,
            dialog = dialog,
            settings = settings,
            scope = this
        )
    }

private fun onProviderRoutingChanged(vm: MainViewModel, v: Boolean) {
    vm.setProviderRouting(v)
}

@Composable
private fun routingSettingsGroupItems(
    count: Int,
    vm: MainViewModel,
    profile: ProviderRouting.Active?,
    routing: State<MainViewModel.RoutingInfo>,
    settings: State<AppSettings>,
    geoStatus: State<GeoFiles.Status>,
    dialog: MutableState<SettingsDialog?>,
    scope: ColumnScope,
) {
    SettingsSwitchItem(
        index = 0,
        count = count,
        icon = Icons.AutoMirrored.Rounded.AltRoute,
        title = "Правила провайдера",
        subtitle = routingSummary(routingValue(routing), settingsValue(settings)),
        checked = routingValue(routing).enabled,
        onCheckedChange = { onProviderRoutingChanged(vm, it) },
    )

    // The profile row is shown only when an active provider profile exists. It takes fixed index
    // 1, right after the routing switch.
    profile?.let {
        SettingsClickItem(
            index = 1,
            count = count,
            icon = Icons.AutoMirrored.Rounded.Rule,
            title = "Профиль «${it.profile.name}»",
            subtitle = profileSummary(routingValue(routing), geoStatusValue(geoStatus).updating),
            onClick = { dialog.value = SettingsDialog.ROUTING },
        )
    }

    // Always the last row, so index is count - 1 whether or not the profile row is shown. With
    // count = 3 and a profile, rows are 0, 1, 2; the caller must pass count = 2 when profile is
    // null, or the group's position styling leaves a gap.
    SettingsClickItem(
        index = count - 1,
        count = count,
        icon = Icons.Rounded.Public,
        title = "Геобазы",
        subtitle = geoSummary(geoStatusValue(geoStatus)),
        onClick = { vm.updateGeo() },
    )
}
