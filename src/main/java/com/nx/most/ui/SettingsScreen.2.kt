package com.nx.most.ui

import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.nx.most.CrashLog
import com.nx.most.core.GeoFiles
import com.nx.most.data.AppSettings
import com.nx.most.data.Subscription
import com.nx.most.desktop.DesktopSettings
import com.nx.most.desktop.DesktopStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun appSettingsValue(settings: State<AppSettings>): AppSettings = settings.value

internal fun desktopSettingsValue(desktop: State<DesktopSettings?>): DesktopSettings? = desktop.value

private fun subscriptionsValue(subscriptions: State<List<Subscription>>): List<Subscription> = subscriptions.value

private fun coreVersionValue(coreVersion: State<String?>): String? = coreVersion.value

private fun crashReportValue(crash: State<CrashLog.Report?>): CrashLog.Report? = crash.value

private fun routingInfoValue(routing: State<MainViewModel.RoutingInfo?>): MainViewModel.RoutingInfo? = routing.value

private fun geoStatusValue(geoStatus: State<GeoFiles.Status?>): GeoFiles.Status? = geoStatus.value

private fun dialogValue(dialog: MutableState<SettingsDialog>): SettingsDialog = dialog.value

private fun setDialogValue(dialog: MutableState<SettingsDialog>, value: SettingsDialog) {
    dialog.value = value
}

private fun licenseValue(license: MutableState<OpenSourceComponent?>): OpenSourceComponent? = license.value

private fun setLicenseValue(license: MutableState<OpenSourceComponent?>, component: OpenSourceComponent?) {
    license.value = component
}

// Applies the autostart change off the main thread; only stores the setting when no error was reported.
private fun setAutostart(scope: CoroutineScope, vm: MainViewModel, desktop: State<DesktopSettings?>, enabled: Boolean) {
    // Launched in the caller's scope, so the job is cancelled with that scope; a cancelled job
    // neither stores the setting nor shows a message.
    scope.launch {
        // The autostart work runs on the IO dispatcher, and only its result comes back to the
        // launching context. A non-null result is an error message; null means success.
        val error = withContext(Dispatchers.IO) { autostartError(enabled, desktop) }
        if (error == null) {
            // The stored flag changes only after the system change succeeded, so a failure leaves
            // the saved value as it was and the switch reflects the old state.
            DesktopStore.update { desktopWithAutostart(enabled, it) }
        } else {
            vm.message(error)
        }
    }
}

/**
 * Copies the settings with only autostart replaced, so DesktopStore.update gets a new value
 * instead of a changed shared one.
 */
private fun desktopWithAutostart(enabled: Boolean, it: DesktopSettings) = it.copy(autostart = enabled)

@Composable
private fun SettingsTopBar(scrollBehavior: TopAppBarScrollBehavior) {
    LargeFlexibleTopAppBar(
        title = { Text(settingsBarTitle()) },
        colors = screenBarColors(),
        scrollBehavior = scrollBehavior,
    )
}

@Composable
private fun SettingsSnackbar(snackbar: SnackbarHostState) {
    SnackbarHost(snackbar)
}

private fun withFlagFive(v: Boolean, it: AppSettings) = it.copy(allowLan = v)

private fun updateFlagFive(vm: MainViewModel, v: Boolean) {
    // Each flag update passes killSwitch = true to the view model, the same as the other two flag
    // updates here; the lambda only swaps one field and keeps the rest of the settings unchanged.
    vm.updateSettings(killSwitch = true) { withFlagFive(v, it) }
}

private fun withFlagOne(v: Boolean, it: AppSettings) = it.copy(tunEnabled = v)

private fun updateFlagOne(vm: MainViewModel, v: Boolean) {
    vm.updateSettings(killSwitch = true) { withFlagOne(v, it) }
}

private fun withFlagTwo(v: Boolean, it: AppSettings) = it.copy(systemProxy = v)

private fun updateFlagTwo(vm: MainViewModel, v: Boolean) {
    vm.updateSettings(killSwitch = true) { withFlagTwo(v, it) }
}
