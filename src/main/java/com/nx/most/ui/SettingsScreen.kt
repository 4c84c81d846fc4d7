/*
 * Builds the settings screen. The screen collects the view model's flows and the desktop store's
 * flow as lifecycle-aware state, works out the theme and DNS subtitles, and passes everything to
 * SettingsScreenBody inside a Scaffold with a collapsing large top bar. One nullable dialog state
 * selects the single modal drawn after the scaffold. It is passed down as a MutableState, so list
 * rows open a dialog by writing to it, and dialog callbacks close it by setting it to null.
 * settingsItems places section headers and grouped rows in a fixed order. Each toggle helper
 * copies the settings with one field changed and hands the copy to the view model.
 */
package com.nx.most.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Brightness4
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Copyright
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.nx.most.BuildConfig
import com.nx.most.CrashLog
import com.nx.most.core.GeoFiles
import com.nx.most.data.AppSettings
import com.nx.most.data.DnsPreset
import com.nx.most.data.LogLevel
import com.nx.most.data.Subscription
import com.nx.most.data.SubscriptionClient
import com.nx.most.data.ThemeMode
import com.nx.most.desktop.DesktopSettings
import com.nx.most.desktop.DesktopStore
import com.nx.most.ui.theme.screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    vm: MainViewModel,
    snackbar: SnackbarHostState,
    onOpenApps: () -> Unit,
    onOpenLogs: () -> Unit,
) {
    // Each flow is collected only while the lifecycle is at least STARTED, which is the library
    // default. Its latest value is read through the delegate, so any change recomposes this
    // screen.
    val settings by vm.settings.collectAsStateWithLifecycle()
    // The desktop settings come straight from the DesktopStore object, not from the view model.
    // setAutostart later writes to that same store.
    val ui by DesktopStore.settings.collectAsStateWithLifecycle()
    val subscriptions by vm.subscriptions.collectAsStateWithLifecycle()
    val coreVersion by vm.coreVersion.collectAsStateWithLifecycle()
    val crash by vm.crashReport.collectAsStateWithLifecycle()
    val routing by vm.routingInfo.collectAsStateWithLifecycle()
    val geo by vm.geoStatus.collectAsStateWithLifecycle()
    // The state object is kept as well as the delegate on the next line. The object is handed down
    // to the body and its rows, which write to it, while the delegate reads and writes the same
    // value here. Both therefore always agree on which dialog is open.
    val dialogState = remember { mutableStateOf<SettingsDialog?>(null) }
    var dialog by dialogState
    // This only matters while the LICENSES dialog is shown. When it is non-null, that component's
    // licence text replaces the licence list.
    var openLicense by remember { mutableStateOf<OpenSourceComponent?>(null) }
    // This is connected to the scaffold through nestedScroll, so scrolling the list collapses the
    // large top bar before the content moves.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    val scope = rememberCoroutineScope()

    // These labels must match the options in the THEME dialog below. Otherwise the row subtitle
    // and the dialog would name the same mode differently.
    val themeTitle = when (settings.theme) {
        ThemeMode.SYSTEM -> "Как в системе"
        ThemeMode.LIGHT -> "Светлая"
        ThemeMode.DARK -> "Тёмная"
    }

    // Сервер из правил провайдера — пишем мелким под заголовком, без диалогов.
    val routed = routing.applied
    // This holds the remote DNS from the applied routing profile. It is kept only when routing is
    // enabled and the DNS preset is PROVIDER, and is null in every other case. For example, with
    // routing disabled and the preset on PROVIDER, it is null and the subtitle falls through to
    // the Cloudflare fallback text.
    val provider = routed?.routing?.dns?.remote
        ?.takeIf { routing.enabled && settings.dns == DnsPreset.PROVIDER }
    // The cases are checked in order. First a provider-supplied server, then the PROVIDER preset
    // without one, then any fixed preset, which shows its own title.
    val dnsSubtitle = when {
        provider != null -> "Из профиля провайдера: ${provider.text} · через сервер"
        settings.dns == DnsPreset.PROVIDER ->
            "Cloudflare — провайдер не задал свой · шифрованный, через сервер"
        else -> "${settings.dns.title} · шифрованный, через сервер"
    }

    // WindowInsets(0) stops the scaffold from adding system-bar insets to the content padding. The
    // padding passed to the body therefore comes only from the top bar.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = { SettingsTopBar(scrollBehavior) },
        snackbarHost = {
            SnackbarHost(hostState = snackbar) { data ->
                MostSnackbar(data.visuals.message)
            }
        },
        containerColor = MaterialTheme.colorScheme.screen,
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        SettingsScreenBody(
            padding = padding,
            ui = ui,
            onOpenApps = onOpenApps,
            settings = settings,
            vm = vm,
            routing = routing,
            geo = geo,
            subscriptions = subscriptions,
            scope = scope,
            themeTitle = themeTitle,
            onOpenLogs = onOpenLogs,
            crash = crash,
            coreVersion = coreVersion,
            dialog = dialogState,
            dnsSubtitle = dnsSubtitle,
        )
    }

    // The dialog is composed after the Scaffold, so it is drawn above it. Because the choice is a
    // single value, at most one dialog is open at a time.
    when (dialog) {
        null -> {}
        SettingsDialog.DNS -> ChoiceDialog(
            title = "DNS-сервер",
            options = DnsPreset.entries.map { it to it.title },
            selected = settings.dns,
            descriptions = DnsPreset.entries.associateWith {
                when (it) {
                    // The PROVIDER entry has no fixed address, so it gets an explanation. Every
                    // other preset shows its own address.
                    DnsPreset.PROVIDER -> "DNS из правил провайдера, а если его нет — Cloudflare. По умолчанию"
                    else -> it.address
                }
            },
            onSelect = { preset ->
                onDnsPresetSelected(vm, preset)
            },
            onDismiss = { dialog = null },
        )
        // This draws only while a report exists. Copy closes the dialog and keeps the report,
        // Later closes it and keeps the report, and Dismiss clears the report. Once cleared, the
        // crash row also disappears from the diagnostics group.
        SettingsDialog.CRASH -> crash?.let { report ->
            CrashDialog(
                report = report,
                onCopy = { vm.copyCrashReport(); dialog = null },
                onDismiss = { vm.clearCrashReport(); dialog = null },
                onLater = { dialog = null },
            )
        }
        SettingsDialog.ROUTING -> {
            // Правил уже нет, а диалог открыт — закрываем его.
            val active = routing.active
            // The rules can vanish while this dialog is open. The reset runs in an effect after
            // composition instead of writing state during composition.
            if (active == null) {
                LaunchedEffect(Unit) { dialog = null }
            } else {
                // Удалять можно только правила, вставленные вручную (без подписки).
                RoutingDialog(
                    info = routing,
                    settings = settings,
                    onRemove = if (active.subscription == null) ({
                        // The dialog closes right after removal. Otherwise the next composition
                        // would find no active rules and close it through the effect above.
                        vm.removeImportedRouting()
                        dialog = null
                    }) else null,
                    onDismiss = { dialog = null },
                )
            }
        }
        // The selected level goes straight to the view model through a function reference. The
        // dialog state is only reset by onDismiss.
        SettingsDialog.LOG_LEVEL -> ChoiceDialog(
            title = "Подробность журнала",
            options = LogLevel.entries.map { it to it.title },
            selected = settings.logLevel,
            descriptions = LogLevel.entries.associateWith { it.description },
            onSelect = vm::setLogLevel,
            onDismiss = { dialog = null },
        )
        SettingsDialog.SUB_CLIENT -> ChoiceDialog(
            title = "Представляться как",
            options = SubscriptionClient.entries.map { it to it.title },
            selected = settings.subscriptionClient,
            descriptions = SubscriptionClient.entries.associateWith { it.description },
            onSelect = vm::setSubscriptionClient,
            onDismiss = { dialog = null },
        )
        // The options are listed by hand instead of taken from ThemeMode.entries, so their labels
        // are the same strings used for themeTitle above.
        SettingsDialog.THEME -> ChoiceDialog(
            title = "Тема",
            options = listOf(
                ThemeMode.SYSTEM to "Как в системе",
                ThemeMode.LIGHT to "Светлая",
                ThemeMode.DARK to "Тёмная",
            ),
            selected = settings.theme,
            onSelect = { onThemeModeSelected(vm, it) },
            onDismiss = { dialog = null },
        )
        // The licences dialog has two levels. If openLicense is set, also returns that non-null
        // component, so the elvis branch is skipped and only the licence text is shown. Back
        // clears openLicense, which brings the list back, and only the list's dismiss closes the
        // whole dialog.
        SettingsDialog.LICENSES -> {
            openLicense?.also { component ->
                LicenseTextDialog(
                    component = component,
                    onBack = {
                        openLicense = null
                    },
                )
            } ?: LicensesDialog(
                onOpen = {
                    openLicense = it
                },
                onDismiss = {
                    dialog = null
                },
            )
        }
    }
}

/**
 * These helpers read .value at the call site. A composable that calls one is therefore subscribed
 * to that state and recomposes when it changes.
 */
internal fun appSettingsValue(settings: State<AppSettings>): AppSettings = settings.value

internal fun desktopSettingsValue(desktop: State<DesktopSettings>): DesktopSettings = desktop.value

internal fun subscriptionsValue(subscriptions: State<List<Subscription>>): List<Subscription> = subscriptions.value

private fun coreVersionValue(coreVersion: State<String?>): String? = coreVersion.value

private fun crashReportValue(crash: State<CrashLog.Report?>): CrashLog.Report? = crash.value

internal fun routingInfoValue(routing: State<MainViewModel.RoutingInfo>): MainViewModel.RoutingInfo = routing.value

internal fun geoStatusValue(geoStatus: State<GeoFiles.Status>): GeoFiles.Status = geoStatus.value

/**
 * Writing any value replaces whichever dialog was open, because all dialogs share this one state.
 */
internal fun setDialogValue(dialog: MutableState<SettingsDialog?>, value: SettingsDialog) {
    dialog.value = value
}

// Applies the autostart change off the main thread; only stores the setting when no error was reported.
internal fun setAutostart(scope: CoroutineScope, vm: MainViewModel, desktop: State<DesktopSettings>, enabled: Boolean) {
    // The scope comes from rememberCoroutineScope in SettingsScreen, so the job is cancelled if
    // the screen leaves composition. The autostart check runs on the IO dispatcher, and the result
    // is handled back on the scope's own context.
    scope.launch {
        val error = withContext(Dispatchers.IO) { autostartError(enabled, desktop) }
        if (error == null) {
            // update receives the current desktop settings, and only the autostart field is
            // replaced. When an error string comes back instead, it goes to vm.message and the
            // store is left unchanged.
            DesktopStore.update { desktopWithAutostart(enabled, it) }
        } else {
            vm.message(error)
        }
    }
}

private fun desktopWithAutostart(enabled: Boolean, desktop: DesktopSettings) = desktop.copy(autostart = enabled)

private fun settingsBarTitle() = "Настройки"

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun SettingsTopBar(scrollBehavior: TopAppBarScrollBehavior) {
    // The shared scroll behavior lets this bar shrink from its large form as the list scrolls.
    LargeFlexibleTopAppBar(
        title = { Text(settingsBarTitle()) },
        colors = screenBarColors(),
        scrollBehavior = scrollBehavior,
    )
}

/**
 * Each with* helper returns a copy with one field changed. Fields edited elsewhere in the meantime
 * are kept, because the copy is built from the settings the view model passes in.
 */
private fun withIpv6(v: Boolean, settings: AppSettings) = settings.copy(ipv6 = v)

internal fun updateIpv6(vm: MainViewModel, v: Boolean) {
    // Each flag update passes applyToVpn = true to the view model, the same as the other two flag
    // updates here; the lambda only swaps one field and keeps the rest of the settings unchanged.
    vm.updateSettings(applyToVpn = true) { withIpv6(v, it) }
}

private fun withTorrentDirect(v: Boolean, settings: AppSettings) = settings.copy(torrentDirect = v)

internal fun updateTorrentDirect(vm: MainViewModel, v: Boolean) {
    vm.updateSettings(applyToVpn = true) { withTorrentDirect(v, it) }
}

private fun withBlockQuic(v: Boolean, settings: AppSettings) = settings.copy(blockQuic = v)

internal fun updateBlockQuic(vm: MainViewModel, v: Boolean) {
    vm.updateSettings(applyToVpn = true) { withBlockQuic(v, it) }
}

// Theme group: theme choice, accent colour and, in dark mode only, the pure black switch.
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun LazyItemScope.themeItem(
    settingsState: State<AppSettings>,
    themeTitle: String,
    vm: MainViewModel,
    dialog: MutableState<SettingsDialog?>,
) {
    val settings by settingsState
    // SYSTEM is resolved through isSystemInDarkTheme. The number of rows in this group follows the
    // system theme when that mode is chosen.
    val isDark = when (settings.theme) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT  -> false
        ThemeMode.DARK   -> true
    }
    // The count is the number of rows in the group: theme, accent and black background in dark
    // mode, or just the first two otherwise. Each row gets its index and this total, so
    // groupShapes can shape the first and last rows of the group.
    val count = if (isDark) 3 else 2
    SettingsGroup {
        SettingsClickItem(0, count, Icons.Rounded.Brightness4, "Тема", themeTitle) { setDialogValue(dialog, SettingsDialog.THEME) }
        SegmentedListItem(
            shapes = groupShapes(1, count),
            leadingContent = { Icon(Icons.Rounded.Palette, contentDescription = null) },
            colors = cardListColors(),
            content = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Цвет оформления · ${settings.accent.title.lowercase()}")
                    // The chosen accent is passed to setAccent. The title above shows the current
                    // accent name in lower case.
                    AccentPicker(false, settings.accent, isDark, {}) { a ->
                        setAccent(vm, a)
                    }
                }
            }
        )
        if (isDark) {
            val pureBlack = settings.pureBlack
            // This passes false for applyToVpn, unlike the ipv6, torrent and QUIC flag updates,
            // which pass true.
            SettingsSwitchItem(2, count, Icons.Rounded.DarkMode, "Чёрный фон", "Глубокий чёрный для OLED-мониторов", pureBlack) { v ->
                vm.updateSettings(false) { it.copy(pureBlack = v) }
            }
        }
    }
}

// The log, diagnostics and licence rows and the lazy list that places the settings sections.
// appsItem, routingItem, subscriptionsItem and desktopItem are in SettingsScreenBody.kt.
@Composable
private fun LazyItemScope.logsItem(onOpenLogs: () -> Unit, settings: State<AppSettings>, dialog: MutableState<SettingsDialog?>) {
    SettingsGroup {
        // The group always has two rows. index is incremented after each row so that each one gets
        // its position, 0 or 1.
        val detailedCount = 2
        var index = 0

        SettingsClickItem(index, detailedCount, Icons.AutoMirrored.Rounded.ReceiptLong, "Логи", "События приложения и ядра Xray: подключения, ошибки, обновления подписок", onClick = onOpenLogs)
        index++

        SettingsClickItem(index, detailedCount, Icons.Rounded.Tune, "Подробность журнала", logLevelSummary(settings.value.logLevel), onClick = { dialog.value = SettingsDialog.LOG_LEVEL })
    }
}

@Composable
private fun LazyItemScope.diagnosticsItem(
    crash: State<CrashLog.Report?>,
    vm: MainViewModel,
    settings: State<AppSettings>,
    coreVersion: State<String?>,
    dialog: MutableState<SettingsDialog?>
) {
    val crashReport = crashReportValue(crash)
    // The crash row exists only while a report is stored, so the group has three or four rows.
    // With a report, the rows are info 0, device id 1, crash 2 and licences 3 of 4. Without one,
    // licences is row 2 of 3.
    val crashCount = if (crashReport == null) 0 else 1
    val diagnosticCount = 3 + crashCount

    SettingsGroup {
        var index = 0

        // While the core version is still null, a loading text stands in the subtitle.
        SettingsInfoItem(index, diagnosticCount, Icons.Rounded.Info, "T1s ${BuildConfig.VERSION_NAME} для Windows", coreVersionValue(coreVersion) ?: "Загрузка версии ядра…")
        index++

        SettingsClickItem(index, diagnosticCount, Icons.Rounded.Fingerprint, "Идентификатор устройства", "${settings.value.deviceId.take(8)}… · ${if (settings.value.sendDeviceInfo) "нажмите, чтобы скопировать" else "провайдерам не отправляется"}", onClick = remember(vm, settings) { { vm.copy("HWID", settings.value.deviceId) } })
        index++

        if (crashReport != null) {
            // The report's time is formatted for the subtitle. Clicking the row opens the CRASH
            // dialog, which reads the same report from the screen's state.
            SettingsClickItem(index, diagnosticCount, Icons.Rounded.BugReport, crashReport.title, "${formatCrashTime(crashReport.time)} · отчёт для разработчика", onClick = { dialog.value = SettingsDialog.CRASH })
            index++
        }

        SettingsClickItem(index, diagnosticCount, Icons.Rounded.Copyright, "Открытые компоненты", "Xray-core, Wintun, геобазы и другие — лицензии", onClick = { dialog.value = SettingsDialog.LICENSES })
    }
}

internal fun LazyListScope.settingsItems(
    onOpenApps: () -> Unit,
    dnsSubtitle: String,
    vm: MainViewModel,
    desktop: State<DesktopSettings>,
    dialog: MutableState<SettingsDialog?>,
    settings: State<AppSettings>,
    routing: State<MainViewModel.RoutingInfo>,
    geoStatus: State<GeoFiles.Status>,
    subscriptions: State<List<Subscription>>,
    scope: CoroutineScope,
    themeTitle: String,
    onOpenLogs: () -> Unit,
    crash: State<CrashLog.Report?>,
    coreVersion: State<String?>
) {
    // The headers and groups alternate in a fixed order of seven sections. The dialog state passed
    // to the groups is the same object the screen uses to pick the dialog it draws.
    item { appsHeader() }
    item { appsItem(onOpenApps, dnsSubtitle, vm, desktop, dialog, settings) }
    item { routingHeader() }
    item { routingItem(routing, vm, settings, geoStatus, dialog) }
    item { subscriptionsHeader() }
    item { subscriptionsItem(vm, settings, subscriptions, dialog) }
    item { desktopHeader() }
    item { desktopItem(vm, scope, desktop, settings) }
    item { themeHeader() }
    item { themeItem(settings, themeTitle, vm, dialog) }
    item { logsHeader() }
    item { logsItem(onOpenLogs, settings, dialog) }
    item { diagnosticsHeader() }
    item { diagnosticsItem(crash, vm, settings, coreVersion, dialog) }
}

// Заголовки разделов, в порядке разделов на экране.
@Composable
private fun appsHeader() = SettingsSectionTitle("Подключение")

@Composable
private fun routingHeader() = SettingsSectionTitle("Маршрутизация")

@Composable
private fun subscriptionsHeader() = SettingsSectionTitle("Подписки")

@Composable
private fun desktopHeader() = SettingsSectionTitle("Запуск")

@Composable
private fun themeHeader() = SettingsSectionTitle("Оформление")

@Composable
private fun logsHeader() = SettingsSectionTitle("Журнал")

@Composable
private fun diagnosticsHeader() = SettingsSectionTitle("О приложении")
