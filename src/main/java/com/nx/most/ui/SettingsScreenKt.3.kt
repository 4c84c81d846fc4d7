package com.nx.most.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nx.most.data.AppSettings
import com.nx.most.data.DnsPreset
import com.nx.most.data.ThemeMode
import kotlinx.coroutines.CoroutineScope

// Builds the scrollable list body inside the scaffold padding and supplies the
// small callbacks that update app settings, theme and the license dialog.

@Composable
private fun settingsContent(
  padding: PaddingValues,
  vm: MainViewModel,
  settings: State<AppSettings>,
  subscriptions: State<List<Subscription>>,
  coreVersion: State<String>,
  geoStatus: State<GeoUpdateStatus>,
  routing: State<Pair<String, String?>>,
  desktop: State<Boolean>,
  crash: State<Boolean>,
  dnsSubtitle: String,
  themeTitle: String,
  openApps: () -> Unit,
  openLogs: () -> Unit,
  scope: CoroutineScope,
  dialog: MutableState<SettingsDialog?>,
) {
    // The scaffold padding is applied first, then 16dp on each side and 32dp at the bottom so the
    // last row clears the screen edge.
    LazyColumn(
        Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(16.dp, 0.dp, 16.dp, 32.dp),
    ) { settingsSections(openApps, dnsSubtitle, vm, desktop, dialog, settings, routing, geoStatus, subscriptions, scope, themeTitle, openLogs, crash, coreVersion) }
}

/**
 * Returns a copy of current in which only dnsPreset differs, so every other setting carries over
 * unchanged.
 */
private fun withDnsPreset(it: DnsPreset, current: AppSettings): AppSettings {
    return current.copy(dnsPreset = it)
}

/**
 * Changes the DNS preset through updateSettings with live = true, while the theme change below
 * passes live = false; the flag is forwarded unchanged and its effect belongs to MainViewModel.
 */
private fun onDnsPresetSelected(vm: MainViewModel, preset: DnsPreset): Unit {
    vm.updateSettings(live = true) { c -> withDnsPreset(preset, c) }
}

private fun withThemeMode(it: ThemeMode, current: AppSettings): AppSettings {
    return current.copy(themeMode = it)
}

private fun onThemeModeSelected(vm: MainViewModel, mode: ThemeMode): Unit {
    vm.updateSettings(live = false) { c -> withThemeMode(mode, c) }
}

/**
 * Assigning a component opens its license dialog, and the holder stays null when no license is
 * shown.
 */
private fun onLicenseSelected(openLicense: MutableState<OpenSourceComponent?>, it: OpenSourceComponent): Unit {
    openLicense.value = it
}
