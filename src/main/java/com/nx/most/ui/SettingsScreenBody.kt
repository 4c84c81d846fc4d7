/*
 * Builds the settings screen body as a lazy list of grouped rows, where each row reads its value
 * from a Compose State holder and writes changes back through MainViewModel, DesktopStore or the
 * shared dialog state. SettingsScreenBody wraps the plain values it receives with
 * rememberUpdatedState and passes them to settingsContent, which sets up the LazyColumn and hands
 * the sections to settingsItems. Each section function opens one SettingsGroup and numbers its
 * rows with index and count, so the count given in every call must match the rows the group
 * actually emits. Rows that need a chooser only set dialog.value to a SettingsDialog entry.
 * Setting changes go through updateSettings with a transform of the current AppSettings.
 */
package com.nx.most.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.AltRoute
import androidx.compose.material.icons.automirrored.rounded.Rule
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Lan
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Minimize
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PhonelinkLock
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.Update
import androidx.compose.material.icons.rounded.VpnLock
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nx.most.CrashLog
import com.nx.most.core.GeoFiles
import com.nx.most.data.AccentColor
import com.nx.most.data.AppSettings
import com.nx.most.data.DnsPreset
import com.nx.most.data.ProviderRouting
import com.nx.most.data.Subscription
import com.nx.most.data.ThemeMode
import com.nx.most.desktop.Autostart
import com.nx.most.desktop.ConnectionMode
import com.nx.most.desktop.DesktopSettings
import com.nx.most.desktop.DesktopStore
import com.nx.most.desktop.Win
import kotlinx.coroutines.CoroutineScope

/**
 * Emits the five rows of the connection group, indices 0 to 4 with count 5, so adding or removing
 * a row means renumbering every call here. The mode row opens the apps screen through onOpenApps,
 * and the DNS row only sets dialog.value. The three switches show a subtitle that depends on the
 * same flag they display as checked, so text and toggle state always come from one AppSettings
 * snapshot.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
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
    // The icon is VpnLock for ConnectionMode.TUN and Lan for any other mode. The title lowercases
    // only the first character of the mode title, so a title such as "Abc Def" reads "Режим: abc
    // Def".
    SettingsClickItem(
        index = 0,
        count = 5,
        icon = desktopSettingsValue(desktop).mode.let { if (it == ConnectionMode.TUN) Icons.Rounded.VpnLock else Icons.Rounded.Lan },
        title = "Режим: ${desktopSettingsValue(desktop).mode.title.let { it.replaceFirstChar { c -> c.lowercase() } }}",
        subtitle = modeSummary(desktopSettingsValue(desktop).mode),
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

    // Checked and subtitle both read ipv6 from the same State, so flipping the switch changes both
    // once the new settings come back through settings.
    SettingsSwitchItem(
        index = 2,
        count = 5,
        icon = Icons.Rounded.Language,
        title = "IPv6",
        subtitle = if (appSettingsValue(settings).ipv6) "IPv6-трафик идёт через VPN" else "IPv6 блокируется, чтобы не было утечек",
        checked = appSettingsValue(settings).ipv6,
        onCheckedChange = { v -> updateIpv6(vm, v) },
    )

    SettingsSwitchItem(
        index = 3,
        count = 5,
        icon = Icons.Rounded.Download,
        title = "Торренты напрямую",
        subtitle = if (appSettingsValue(settings).torrentDirect) "BitTorrent идёт мимо VPN: многие VPN-провайдеры запрещают торренты" else "Торренты идут через VPN, как и всё остальное",
        checked = appSettingsValue(settings).torrentDirect,
        onCheckedChange = { v -> updateTorrentDirect(vm, v) },
    )

    SettingsSwitchItem(
        index = 4,
        count = 5,
        icon = Icons.Rounded.Block,
        title = "Блокировать QUIC",
        subtitle = if (appSettingsValue(settings).blockQuic) "Через TCP-серверы браузеры переходят с QUIC на TCP — так быстрее" else "QUIC (UDP 443) идёт через сервер как есть",
        checked = appSettingsValue(settings).blockQuic,
        onCheckedChange = { v -> updateBlockQuic(vm, v) },
    )
}

/**
 * Wraps settingsGroupItems in a SettingsGroup and passes the group's ColumnScope receiver along as
 * scope. Its parameters are forwarded unchanged.
 */
@Composable
internal fun LazyItemScope.appsItem(
    onOpenApps: () -> Unit,
    dnsSubtitle: String,
    vm: MainViewModel,
    desktop: State<DesktopSettings>,
    dialog: MutableState<SettingsDialog?>,
    settings: State<AppSettings>,
) = SettingsGroup {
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

/**
 * Forwards the routing switch's new value to the view model.
 */
private fun onProviderRoutingChanged(vm: MainViewModel, v: Boolean) {
    vm.setProviderRouting(v)
}

/**
 * Emits two or three rows, depending on whether a provider profile is active. The caller picks
 * count to match: 3 when profile is non-null, 2 otherwise. The geo row's index is derived from
 * count, so it always takes the last position.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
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
        subtitle = routingSummary(routingInfoValue(routing), appSettingsValue(settings)),
        checked = routingInfoValue(routing).enabled,
        onCheckedChange = { onProviderRoutingChanged(vm, it) },
    )

    // The profile row is emitted only for an active profile and always takes index 1, between the
    // routing switch at 0 and the geo row.
    profile?.let {
        SettingsClickItem(
            index = 1,
            count = count,
            icon = Icons.AutoMirrored.Rounded.Rule,
            title = "Профиль «${it.profile.name}»",
            subtitle = profileSummary(routingInfoValue(routing), geoStatusValue(geoStatus).updating),
            onClick = { dialog.value = SettingsDialog.ROUTING },
        )
    }

    // With a profile, count is 3 and this row gets index 2; without one, count is 2 and it gets
    // index 1. Either way it stays last in the group. Clicking it calls vm.updateGeo instead of
    // opening a dialog.
    SettingsClickItem(
        index = count - 1,
        count = count,
        icon = Icons.Rounded.Public,
        title = "Геобазы",
        subtitle = geoSummary(geoStatusValue(geoStatus)),
        onClick = { vm.updateGeo() },
    )
}

/** The routing switch, the provider profile row when there is one, and the geo databases row. */
@Composable
internal fun LazyItemScope.routingItem(
    routing: State<MainViewModel.RoutingInfo>,
    vm: MainViewModel,
    settings: State<AppSettings>,
    geoStatus: State<GeoFiles.Status>,
    dialog: MutableState<SettingsDialog?>,
) {
    // Reading active once here fixes both the row count and the profile passed down, so the two
    // cannot disagree within one composition.
    val profile = routingInfoValue(routing).active
    SettingsGroup {
        routingSettingsGroupItems(
            count = if (profile != null) 3 else 2,
            vm = vm,
            profile = profile,
            routing = routing,
            settings = settings,
            geoStatus = geoStatus,
            dialog = dialog,
            scope = this,
        )
    }
}

/** Фоновое обновление, уведомления, имя клиента, сведения об устройстве и обход через сервер. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun LazyItemScope.subscriptionsItem(
    vm: MainViewModel,
    settings: State<AppSettings>,
    subscriptions: State<List<Subscription>>,
    dialog: MutableState<SettingsDialog?>,
) {
    // One snapshot of the settings feeds all five rows, so every subtitle and checked flag in this
    // group comes from the same AppSettings value.
    val s = appSettingsValue(settings)
    SettingsGroup {
        SettingsSwitchItem(
            index = 0,
            count = 5,
            icon = Icons.Rounded.Update,
            title = "Фоновое обновление",
            subtitle = backgroundSummary(s.backgroundUpdate, subscriptionsValue(subscriptions)),
            checked = s.backgroundUpdate,
            onCheckedChange = { v -> vm.setBackgroundUpdate(v) },
        )
        SettingsSwitchItem(
            index = 1,
            count = 5,
            icon = Icons.Rounded.Notifications,
            title = "Уведомления об обновлении",
            subtitle = if (s.subscriptionAlerts) "Сообщать, что изменилось в подписках после фонового обновления"
            else "Подписки обновляются молча",
            checked = s.subscriptionAlerts,
            onCheckedChange = { v -> vm.setSubscriptionAlerts(v) },
        )
        // Unlike the other rows, this one opens a chooser by setting the dialog state to
        // SUB_CLIENT through setDialogValue. The subtitle shows the title of the current
        // subscriptionClient.
        SettingsClickItem(
            index = 2,
            count = 5,
            icon = Icons.Rounded.Badge,
            title = "Представляться как",
            subtitle = s.subscriptionClient.title,
            onClick = { setDialogValue(dialog, SettingsDialog.SUB_CLIENT) },
        )
        // This switch and the next change their field through updateSettings with applyToVpn
        // false, copying the current settings with one field replaced.
        SettingsSwitchItem(
            index = 3,
            count = 5,
            icon = Icons.Rounded.PhonelinkLock,
            title = "Сведения об устройстве",
            subtitle = if (s.sendDeviceInfo) "По HTTPS провайдер получает идентификатор, версию Windows и модель — для лимита устройств"
            else "Провайдеру не отправляются",
            checked = s.sendDeviceInfo,
            onCheckedChange = { v -> vm.updateSettings(false) { it.copy(sendDeviceInfo = v) } },
        )
        SettingsSwitchItem(
            index = 4,
            count = 5,
            icon = Icons.Rounded.CloudSync,
            title = "Обновлять через сервер",
            subtitle = if (s.subscriptionsViaServer) "Если напрямую подписка не скачивается, повторить через выбранный сервер"
            else "Подписки скачиваются только напрямую",
            checked = s.subscriptionsViaServer,
            onCheckedChange = { v -> vm.updateSettings(false) { it.copy(subscriptionsViaServer = v) } },
        )
    }
}

// The settings group of switches and the handlers behind them.

private fun autoConnectChanged(vm: MainViewModel, v: Boolean) =
    vm.updateSettings(false) { it.copy(autoConnect = v) }

/**
 * Copies the desktop settings with only closeToTray replaced, leaving the mode and autostart as
 * they were.
 */
private fun withCloseToTray(v: Boolean, desktop: DesktopSettings) = desktop.copy(closeToTray = v)

/**
 * DesktopStore.update receives a transform of the current DesktopSettings rather than a new value,
 * so fields other than closeToTray are taken from the store's current settings.
 */
private fun setCloseToTray(v: Boolean) = DesktopStore.update { withCloseToTray(v, it) }

// Picking an accent turns off the boolean setting stored just before it.
internal fun setAccent(vm: MainViewModel, a: AccentColor) =
    vm.updateSettings(false) { it.copy(dynamicColor = false, accent = a) }

/**
 * Emits the three desktop switches with count 3. Each change handler is wrapped in remember, so
 * the lambda stays the same object across recompositions until one of its keys changes. The
 * auto-connect switch reads AppSettings, while autostart and tray behaviour read DesktopSettings.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun LazyItemScope.desktopItem(
    vm: MainViewModel,
    scope: CoroutineScope,
    desktopState: State<DesktopSettings>,
    settingsState: State<AppSettings>,
) {
    SettingsGroup {
        SettingsSwitchItem(
            index = 0,
            count = 3,
            icon = Icons.Rounded.PowerSettingsNew,
            title = "Автоподключение",
            subtitle = "VPN включается сам, когда запускается T1s",
            checked = appSettingsValue(settingsState).autoConnect,
            onCheckedChange = remember(vm) { { v: Boolean -> autoConnectChanged(vm, v) } },
        )
        // The subtitle branches are checked in order, so an unavailable Autostart wins over any
        // mode. For example, in TUN mode without admin rights and with Autostart available, the
        // third branch applies.
        SettingsSwitchItem(
            index = 1,
            count = 3,
            icon = Icons.Rounded.RocketLaunch,
            title = "Запускать вместе с Windows",
            subtitle = when {
                !Autostart.available -> "Доступно в установленном приложении"
                desktopSettingsValue(desktopState).mode == ConnectionMode.TUN && Win.isAdmin ->
                    "Свёрнутым в область уведомлений, с правами администратора"
                desktopSettingsValue(desktopState).mode == ConnectionMode.TUN ->
                    "Свёрнутым в область уведомлений; права администратора Windows " +
                        "спросит при входе"
                else -> "Свёрнутым в область уведомлений"
            },
            checked = desktopSettingsValue(desktopState).autostart,
            onCheckedChange = remember(scope, desktopState, vm) {
                { v: Boolean -> setAutostart(scope, vm, desktopState, v) }
            },
        )
        // This handler captures nothing from composition, so remember with no keys keeps one
        // lambda for the lifetime of the composable.
        SettingsSwitchItem(
            index = 2,
            count = 3,
            icon = Icons.Rounded.Minimize,
            title = "Сворачивать в область уведомлений",
            subtitle =
                if (desktopSettingsValue(desktopState).closeToTray) {
                    "Крестик прячет окно, VPN продолжает работать; выход — из меню значка"
                } else {
                    "Крестик закрывает T1s и отключает VPN"
                },
            checked = desktopSettingsValue(desktopState).closeToTray,
            onCheckedChange = remember { { v: Boolean -> setCloseToTray(v) } },
        )
    }
}

// Builds the scrollable list body inside the scaffold padding and supplies the
// small callbacks that update the DNS preset and the theme.

@Composable
private fun settingsContent(
  padding: PaddingValues,
  vm: MainViewModel,
  settings: State<AppSettings>,
  subscriptions: State<List<Subscription>>,
  coreVersion: State<String>,
  geoStatus: State<GeoFiles.Status>,
  routing: State<MainViewModel.RoutingInfo>,
  desktop: State<DesktopSettings>,
  crash: State<CrashLog.Report?>,
  dnsSubtitle: String,
  themeTitle: String,
  openApps: () -> Unit,
  openLogs: () -> Unit,
  scope: CoroutineScope,
  dialog: MutableState<SettingsDialog?>,
) {
    // The scaffold padding is applied first through the modifier. contentPadding then adds 16 dp
    // on each side and 32 dp at the bottom with no top gap, so the last group can scroll clear of
    // the bottom edge.
    LazyColumn(
        Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(16.dp, 0.dp, 16.dp, 32.dp),
    ) { settingsItems(openApps, dnsSubtitle, vm, desktop, dialog, settings, routing, geoStatus, subscriptions, scope, themeTitle, openLogs, crash, coreVersion) }
}

/**
 * Returns a copy of current in which only dns differs, so every other setting carries over
 * unchanged.
 */
private fun withDnsPreset(preset: DnsPreset, current: AppSettings): AppSettings {
    return current.copy(dns = preset)
}

/**
 * Changes the DNS preset through updateSettings with applyToVpn = true, while the theme change
 * below passes applyToVpn = false: only the DNS change restarts a running VPN.
 */
internal fun onDnsPresetSelected(vm: MainViewModel, preset: DnsPreset): Unit {
    vm.updateSettings(applyToVpn = true) { c -> withDnsPreset(preset, c) }
}

/**
 * Returns a copy of current in which only theme is replaced.
 */
private fun withThemeMode(mode: ThemeMode, current: AppSettings): AppSettings {
    return current.copy(theme = mode)
}

/**
 * Passes applyToVpn = false because only the theme changes, and the transform replaces just that
 * field of the current settings.
 */
internal fun onThemeModeSelected(vm: MainViewModel, mode: ThemeMode): Unit {
    vm.updateSettings(applyToVpn = false) { c -> withThemeMode(mode, c) }
}

/** Wraps the screen's current values in states for the list sections below. */
@Composable
internal fun SettingsScreenBody(
    padding: PaddingValues,
    ui: DesktopSettings,
    onOpenApps: () -> Unit,
    settings: AppSettings,
    vm: MainViewModel,
    routing: MainViewModel.RoutingInfo,
    geo: GeoFiles.Status,
    subscriptions: List<Subscription>,
    scope: CoroutineScope,
    themeTitle: String,
    onOpenLogs: () -> Unit,
    crash: CrashLog.Report?,
    coreVersion: String,
    dialog: MutableState<SettingsDialog?>,
    dnsSubtitle: String,
) = settingsContent(
    padding = padding,
    vm = vm,
    settings = rememberUpdatedState(settings),
    subscriptions = rememberUpdatedState(subscriptions),
    coreVersion = rememberUpdatedState(coreVersion),
    geoStatus = rememberUpdatedState(geo),
    routing = rememberUpdatedState(routing),
    desktop = rememberUpdatedState(ui),
    crash = rememberUpdatedState(crash),
    dnsSubtitle = dnsSubtitle,
    themeTitle = themeTitle,
    openApps = onOpenApps,
    openLogs = onOpenLogs,
    scope = scope,
    dialog = dialog,
)
