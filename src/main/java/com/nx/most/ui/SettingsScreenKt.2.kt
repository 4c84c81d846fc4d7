package com.nx.most.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Minimize
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.nx.most.data.AccentColor
import com.nx.most.data.AppSettings
import com.nx.most.desktop.Autostart
import com.nx.most.desktop.ConnectionMode
import com.nx.most.desktop.DesktopSettings
import com.nx.most.desktop.DesktopStore
import com.nx.most.desktop.Win
import kotlinx.coroutines.CoroutineScope

// The settings group of switches and the handlers behind them. Helpers used here:
//   private fun appSettingsOf(settings: State<AppSettings>): AppSettings
//   private fun desktopSettingsOf(desktop: State<DesktopSettings>): DesktopSettings
//   private fun autoConnectChanged(vm: MainViewModel, v: Boolean)
//   private fun autostartChanged(scope: CoroutineScope, vm: MainViewModel, desktop: State<DesktopSettings>, v: Boolean)
//   private fun withCloseToTray(v: Boolean, it: DesktopSettings): DesktopSettings

private fun setCloseToTray(v: Boolean) = DesktopStore.update { withCloseToTray(v, it) }

// Picking an accent turns off the boolean setting stored just before it.
private fun setAccent(vm: MainViewModel, a: AccentColor) =
    vm.updateSettings(false) { it.copy(dynamicColor = false, accent = a) }

/**
 * Each lambda is remembered with the values it captures as keys, so a changed scope, state or view
 * model gives a new handler while recomposition reuses the old one.
 */
@Composable
private fun LazyItemScope.settingsItem(
    vm: MainViewModel,
    scope: CoroutineScope,
    desktopState: State<DesktopSettings>,
    settingsState: State<AppSettings>,
) {
    // Three switches in a fixed order; each item's index and total must match its place in the
    // group, so adding or removing a switch means renumbering every index and updating every
    // total.
    SettingsGroup {
        SettingsSwitchItem(
            index = 0,
            total = 3,
            icon = Icons.Rounded.PowerSettingsNew,
            title = "Автоподключение",
            subtitle = "VPN включается сам, когда запускается T1s",
            checked = appSettingsOf(settingsState).autoConnect,
            onChange = remember(vm) { { v: Boolean -> autoConnectChanged(vm, v) } },
        )
        SettingsSwitchItem(
            index = 1,
            total = 3,
            icon = Icons.Rounded.RocketLaunch,
            title = "Запускать вместе с Windows",
            subtitle = when {
                !Autostart.available -> "Доступно в установленном приложении"
                // The first match wins. A build without autostart shows only the unavailable note,
                // whatever the connection mode.
                desktopSettingsOf(desktopState).mode == ConnectionMode.TUN && Win.isAdmin() ->
                    "Свёрнутым в область уведомлений, с правами администратора"
                desktopSettingsOf(desktopState).mode == ConnectionMode.TUN ->
                    "Свёрнутым в область уведомлений; права администратора Windows " +
                        "спросит при входе"
                else -> "Свёрнутым в область уведомлений"
            },
            checked = desktopSettingsOf(desktopState).autostart,
            onChange = remember(scope, desktopState, vm) {
                { v: Boolean -> autostartChanged(scope, vm, desktopState, v) }
            },
        )
        // The subtitle and the checked state both come from closeToTray, so the text always
        // describes the switch's current position.
        SettingsSwitchItem(
            index = 2,
            total = 3,
            icon = Icons.Rounded.Minimize,
            title = "Сворачивать в область уведомлений",
            subtitle =
                if (desktopSettingsOf(desktopState).closeToTray) {
                    "Крестик прячет окно, VPN продолжает работать; выход — из меню значка"
                } else {
                    "Крестик закрывает T1s и отключает VPN"
                },
            checked = desktopSettingsOf(desktopState).closeToTray,
            onChange = remember { { v: Boolean -> setCloseToTray(v) } },
        )
    }
}
