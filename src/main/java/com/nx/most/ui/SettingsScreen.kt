package com.nx.most.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.nx.most.data.DnsPreset
import com.nx.most.data.LogLevel
import com.nx.most.data.SubscriptionClient
import com.nx.most.data.ThemeMode
import com.nx.most.desktop.DesktopStore
import com.nx.most.ui.theme.screen

@Composable
fun SettingsScreen(
    vm: MainViewModel,
    snackbar: SnackbarHostState,
    onOpenApps: () -> Unit,
    onOpenLogs: () -> Unit,
) {
    val settings by vm.settings.collectAsStateWithLifecycle()
    // Display settings come from DesktopStore, not from the view model, unlike the rest.
    val ui by DesktopStore.settings.collectAsStateWithLifecycle()
    val subscription by vm.subscriptions.collectAsStateWithLifecycle()
    val coreVersion by vm.coreVersion.collectAsStateWithLifecycle()
    val crash by vm.crashReport.collectAsStateWithLifecycle()
    val routing by vm.routingInfo.collectAsStateWithLifecycle()
    val geo by vm.geoStatus.collectAsStateWithLifecycle()
    // Only one settings dialog is open at a time; null means none.
    var dialog by remember { mutableStateOf<SettingsDialog?>(null) }
    var openLicense by remember { mutableStateOf<OpenSourceComponent?>(null) }
    // The same scroll behavior feeds the top bar and the scaffold's nested scroll, so scrolling
    // the body collapses the bar.
    val openSourceLicenseScrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    val openSourceLicenseScope = rememberCoroutineScope()

    val themeTitle = when (settings.theme) {
        ThemeMode.SYSTEM -> "Как в системе"
        ThemeMode.LIGHT -> "Светлая"
        ThemeMode.DARK -> "Тёмная"
    }

    // Сервер из правил провайдера — пишем мелким под заголовком, без диалогов.
    val routed = routing.applied
    // The provider's remote DNS is shown only when routing is enabled and the preset is PROVIDER;
    // otherwise provider is null and the subtitle falls back below.
    val provider = routed?.routing?.dns?.remote
        ?.takeIf { routing.enabled && settings.dns == DnsPreset.PROVIDER }
    // Order matters: a provider server wins, then PROVIDER without a server reads as Cloudflare,
    // then any other preset shows its own title.
    val dnsSubtitle = when {
        provider != null -> "Из профиля провайдера: ${provider.text} · через сервер"
        settings.dns == DnsPreset.PROVIDER ->
            "Cloudflare — провайдер не задал свой · шифрованный, через сервер"
        else -> "${settings.dns.title} · шифрованный, через сервер"
    }

    Scaffold(
        modifier = Modifier.nestedScroll(openSourceLicenseScrollBehavior.nestedScrollConnection),
        topBar = { SettingsTopBar(openSourceLicenseScrollBehavior) },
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
            subscription = subscription,
            openSourceLicenseScope = openSourceLicenseScope,
            themeTitle = themeTitle,
            onOpenLogs = onOpenLogs,
            crash = crash,
            coreVersion = coreVersion,
            dialog = dialog,
            onDialogChange = { dialog = it },
            dnsSubtitle = dnsSubtitle,
        )
    }

    // Dialogs are drawn after the scaffold so they appear above the screen content.
    when (dialog) {
        null -> {}
        SettingsDialog.Dns -> ChoiceDialog(
            title = "DNS-сервер",
            options = DnsPreset.entries.map { it to it.title },
            current = settings.dns,
            description = DnsPreset.entries.associateWith {
                when (it) {
                    // PROVIDER has its own wording here; every other preset is described by its
                    // address.
                    DnsPreset.PROVIDER -> "DNS из правил провайдера, а если его нет — Cloudflare. По умолчанию"
                    else -> it.address
                }
            },
            onPick = { preset ->
                vm.setDns(preset)
            },
            onDismiss = { dialog = null },
        )
        // If the crash report is already gone, this branch draws nothing but leaves dialog set, so
        // no dialog shows until it is changed.
        SettingsDialog.Crash -> crash?.let { report ->
            CrashDialog(
                report = report,
                onCopy = { vm.copyCrashReport(); dialog = null },
                onDismiss = { vm.clearCrashReport(); dialog = null },
                onLater = { dialog = null },
            )
        }
        SettingsDialog.Routing -> {
            // Правил уже нет, а диалог открыт — закрываем его.
            val active = routing.active
            // Rules can disappear while the dialog is open; the dialog is closed from an effect
            // rather than during composition, and nothing is drawn meanwhile.
            if (active == null) {
                LaunchedEffect(Unit) { dialog = null }
            } else {
                // Удалять можно только правила, вставленные вручную (без подписки).
                RoutingDialog(
                    info = routing,
                    settings = settings,
                    onRemove = if (active.subscription == null) ({
                        // Offered only for rules without a subscription; for subscription rules
                        // onRemove is null.
                        vm.removeImportedRouting()
                        dialog = null
                    }) else null,
                    onDismiss = { dialog = null },
                )
            }
        }
        // Picking an entry only calls the view model; the dialog's own onDismiss decides when it
        // closes.
        SettingsDialog.Log -> ChoiceDialog(
            title = "Подробность журнала",
            options = LogLevel.entries.map { it to it.title },
            current = settings.logLevel,
            description = LogLevel.entries.associateWith { it.description },
            onPick = vm::setLogLevel,
            onDismiss = { dialog = null },
        )
        SettingsDialog.Client -> ChoiceDialog(
            title = "Представляться как",
            options = SubscriptionClient.entries.map { it to it.title },
            current = settings.subscriptionClient,
            description = SubscriptionClient.entries.associateWith { it.description },
            onPick = vm::setSubscriptionClient,
            onDismiss = { dialog = null },
        )
        // These labels repeat themeTitle above; both lists must change together.
        SettingsDialog.Theme -> ChoiceDialog(
            title = "Тема",
            options = listOf(
                ThemeMode.SYSTEM to "Как в системе",
                ThemeMode.LIGHT to "Светлая",
                ThemeMode.DARK to "Тёмная",
            ),
            current = settings.theme,
            onPick = { onThemePicked(vm, it) },
            onDismiss = { dialog = null },
        )
        SettingsDialog.OpenSource -> {
            // When a license is open its text dialog replaces the list; dismissing it clears only
            // openLicense, so the list shows again, and only the list's dismiss closes the whole
            // dialog.
            openLicense?.also { component ->
                LicenseTextDialog(
                    component = component,
                    onDismiss = {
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
