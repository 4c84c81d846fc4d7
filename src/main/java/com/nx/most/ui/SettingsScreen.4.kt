package com.nx.most.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Copyright
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.nx.most.CrashLog
import kotlinx.coroutines.CoroutineScope

// This file holds one section of the SettingsScreen top-level declarations: the
// log, diagnostics and licence rows and the lazy list that places the settings sections.
// Members used here but declared in other parts of the file:
// fun LazyItemScope.appsHeader(), routingHeader(), subscriptionsHeader(), desktopHeader(), themeHeader(), logsHeader(), diagnosticsHeader()
// fun LazyItemScope.appsItem(onOpenApps: () -> Unit, dnsSubtitle: String, vm: MainViewModel, desktop: State<*>, dialog: MutableState<SettingsDialog>, settings: State<AppSettings>)
// fun LazyItemScope.routingItem(routing: State<*>, vm: MainViewModel, settings: State<AppSettings>, geoStatus: State<*>, dialog: MutableState<SettingsDialog>)
// fun LazyItemScope.subscriptionsItem(vm: MainViewModel, settings: State<AppSettings>, subscriptions: State<*>, dialog: MutableState<SettingsDialog>)
// fun LazyItemScope.desktopItem(vm: MainViewModel, scope: CoroutineScope, desktop: State<*>, settings: State<AppSettings>)
// fun LazyItemScope.themeItem(settings: State<AppSettings>, themeTitle: String, vm: MainViewModel, dialog: MutableState<SettingsDialog>)
@Composable
private fun LazyItemScope.logsItem(onOpenLogs: () -> Unit, settings: State<AppSettings>, dialog: MutableState<SettingsDialog>) {
    SettingsGroup {
        // Fixed at two because this group always emits exactly two rows; add to it whenever a row
        // is added.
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
    dialog: MutableState<SettingsDialog>
) {
    val crashReport = crash.value
    // A missing crash report adds no row, so the count stays at three and the licence row becomes
    // the last one.
    val crashCount = if (crashReport == null) 0 else 1
    // The total must equal the number of rows actually emitted below, since each row receives its
    // index and this count.
    val diagnosticCount = 3 + crashCount

    SettingsGroup {
        var index = 0

        // Until the core version arrives, the null value is shown as a loading placeholder instead
        // of an empty subtitle.
        SettingsInfoItem(index, diagnosticCount, Icons.Rounded.Info, "T1s 1.1.3 для Windows", coreVersion.value ?: "Загрузка версии ядра…")
        index++

        SettingsClickItem(index, diagnosticCount, Icons.Rounded.Fingerprint, "Идентификатор устройства", "${settings.value.deviceId.take(8)}… · ${if (settings.value.sendDeviceInfo) "нажмите, чтобы скопировать" else "провайдерам не отправляется"}", onClick = remember(vm, settings) { { vm.copy("HWID", settings.value.deviceId) } })
        index++

        if (crashReport != null) {
            // The index is advanced only inside this branch, so the following row's position
            // shifts by one depending on whether a report exists.
            SettingsClickItem(index, diagnosticCount, Icons.Rounded.BugReport, crashReport.title, "${formatCrashTime(crashReport.time)} · отчёт для разработчика", onClick = { dialog.value = SettingsDialog.CRASH })
            index++
        }

        SettingsClickItem(index, diagnosticCount, Icons.Rounded.Copyright, "Открытые компоненты", "Xray-core, Wintun, геобазы и другие — лицензии", onClick = { dialog.value = SettingsDialog.LICENSES })
    }
}

/**
 * Places every settings section into the lazy list, passing the shared dialog state so any row can
 * open a dialog.
 */
private fun LazyListScope.settingsItems(
    onOpenApps: () -> Unit,
    dnsSubtitle: String,
    vm: MainViewModel,
    desktop: State<*>,
    dialog: MutableState<SettingsDialog>,
    settings: State<AppSettings>,
    routing: State<*>,
    geoStatus: State<*>,
    subscriptions: State<*>,
    scope: CoroutineScope,
    themeTitle: String,
    onOpenLogs: () -> Unit,
    crash: State<CrashLog.Report?>,
    coreVersion: State<String?>
) {
    // Each header and its group are separate lazy items, so the list can compose them
    // independently; their order here is the on-screen order of the sections.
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
