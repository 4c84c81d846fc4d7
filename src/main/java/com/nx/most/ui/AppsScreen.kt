/*
 * Renders the screen for choosing how desktop programs reach the network: proxy mode or TUN mode.
 * It reads the shared settings from DesktopStore and the live state from VpnController, then shows
 * the port details or the DNS-leak switch for the chosen mode. Every change writes DesktopStore
 * first and then calls VpnController.restart so the new value takes effect. Picking TUN without
 * administrator rights on Windows opens AdminRestartDialog, which stores TUN and relaunches the
 * app elevated, putting the old mode back if the relaunch fails. PortsDialog checks the two port
 * numbers before it hands them to the caller's save action.
 */
package com.nx.most.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.Lan
import androidx.compose.material.icons.rounded.SettingsEthernet
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.VpnLock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LargeFlexibleTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.SegmentedListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.nx.most.desktop.Autostart
import com.nx.most.desktop.ConnectionMode
import com.nx.most.desktop.DesktopApp
import com.nx.most.desktop.DesktopStore
import com.nx.most.desktop.DesktopWindow
import com.nx.most.desktop.Win
import com.nx.most.ui.theme.screen
import com.nx.most.vpn.VpnController

/**
 * Screen entry point; onClose is used for both the toolbar arrow and the system back gesture.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun AppsScreen(vm: MainViewModel, snackbar: SnackbarHostState, onClose: () -> Unit) {
    // Persisted settings; each DesktopStore.update below triggers recomposition through this
    // state.
    val desktop by DesktopStore.settings.collectAsStateWithLifecycle()
    // Null while the VPN is not running; a non-null value supplies the ports actually in use.
    val running by VpnController.running.collectAsStateWithLifecycle()
    // When true, AdminRestartDialog is shown below the Scaffold.
    var askAdmin by remember { mutableStateOf(false) }
    var portsDialog by remember { mutableStateOf(false) }
    val scroll = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    // Computed on every recomposition, so it is false on any non-Windows platform whatever
    // Win.isAdmin reports.
    val needsAdmin = DesktopApp.isWindows && !Win.isAdmin

    BackHandler(onBack = onClose)

    // Для TUN без прав администратора сначала предлагаем перезапуск с повышением.
    fun choose(mode: ConnectionMode) {
        // Re-selecting the current mode does nothing, so tapping the selected row never restarts
        // the VPN.
        if (mode == desktop.mode) return
        // The stored mode stays unchanged here; TUN is only saved by the dialog's confirm action.
        if (mode == ConnectionMode.TUN && needsAdmin) {
            askAdmin = true
            return
        }
        setMode(mode)
    }

    // The nested scroll connection lets the large top bar collapse as the list scrolls.
    Scaffold(
        modifier = Modifier.nestedScroll(scroll.nestedScrollConnection),
        topBar = {
            LargeFlexibleTopAppBar(
                title = { Text("Приложения") },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад")
                    }
                },
                colors = screenBarColors(),
                scrollBehavior = scroll,
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.screen,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp),
        ) {
            item {
                Text(
                    "Как программы на компьютере ходят в обход трасс. Меняется на лету, переподключаться не нужно",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 12.dp),
                )
            }
            // Two-row group; index and count give each row its place in the group for groupShapes.
            item {
                SettingsGroup {
                    ModeItem(
                        index = 0,
                        count = 2,
                        icon = Icons.Rounded.Lan,
                        title = ConnectionMode.PROXY.title,
                        subtitle = "Браузеры, Telegram, Discord и большинство программ. Права администратора не нужны",
                        selected = desktop.mode == ConnectionMode.PROXY,
                        onClick = { choose(ConnectionMode.PROXY) },
                    )
                    // The subtitle's second sentence depends on needsAdmin, so it changes once the
                    // process runs elevated.
                    ModeItem(
                        index = 1,
                        count = 2,
                        icon = Icons.Rounded.VpnLock,
                        title = ConnectionMode.TUN.title,
                        subtitle = "Весь трафик, в том числе игры и программы, которые не замечают прокси. " +
                            if (needsAdmin) "Нужны права администратора" else "Права администратора есть",
                        selected = desktop.mode == ConnectionMode.TUN,
                        onClick = { choose(ConnectionMode.TUN) },
                    )
                }
            }
            // Only the section for the stored mode is shown; switching mode swaps these items on
            // the next recomposition.
            when (desktop.mode) {
                ConnectionMode.PROXY -> {
                    item {
                        SettingsSectionTitle(
                            "Текущее состояние",
                            "Свой браузер и программы с настройкой прокси подключаются автоматически. " +
                                "Остальные можно завести на порт вручную",
                        )
                    }
                    item {
                        // Prefers the live port from the running VPN over the stored one, e.g.
                        // running.socksPort 1081 is shown even if settings hold 1080.
                        val socksPort = running?.socksPort ?: desktop.socksPort
                        val httpPort = running?.httpPort ?: desktop.httpPort
                        SettingsGroup {
                            // Tapping opens PortsDialog, which edits the stored ports and not the
                            // live ones shown here.
                            SettingsClickItem(
                                index = 0,
                                count = 2,
                                icon = Icons.Rounded.SettingsEthernet,
                                title = "Локальные порты",
                                subtitle = "HTTP 127.0.0.1:$httpPort · SOCKS5 127.0.0.1:$socksPort — " +
                                    "для программ, где прокси указывают вручную",
                                onClick = { portsDialog = true },
                            )
                            // Not clickable; it only repeats the live HTTP port in the note about
                            // the Windows system proxy.
                            SettingsInfoItem(
                                index = 1,
                                count = 2,
                                icon = Icons.Rounded.Shield,
                                title = "Пока VPN подключён",
                                subtitle = "В Windows включён прокси 127.0.0.1:$httpPort; при отключении и выходе " +
                                    "прежние настройки возвращаются",
                            )
                        }
                    }
                }
                ConnectionMode.TUN -> {
                    item {
                        SettingsSectionTitle(
                            "Как это работает",
                            "Windows направляет весь трафик через VpnService-тоннель на локальный ядро tun2stealth",
                        )
                    }
                    item {
                        // The admin row appears only when rights are missing, so the switch sits
                        // at index 1 of 2 in that case and at index 0 of 1 otherwise.
                        val itemsCount = if (needsAdmin) 2 else 1
                        SettingsGroup {
                            if (needsAdmin) {
                                SettingsClickItem(
                                    index = 0,
                                    count = itemsCount,
                                    icon = Icons.Rounded.AdminPanelSettings,
                                    title = "Нужны права администратора",
                                    subtitle = "Без них Windows не даст создать сетевой адаптер — нажмите, " +
                                        "чтобы перезапустить T1s",
                                    emphasize = true,
                                    onClick = { askAdmin = true },
                                )
                            }
                            SettingsSwitchItem(
                                index = itemsCount - 1,
                                count = itemsCount,
                                icon = Icons.Rounded.Shield,
                                title = "Защита от утечек DNS",
                                subtitle = if (desktop.dnsLeakProtection) {
                                    "DNS-запросы идут только через VPN, даже если Windows спросит другой адаптер"
                                } else {
                                    "Windows может спрашивать DNS провайдера мимо VPN"
                                },
                                checked = desktop.dnsLeakProtection,
                                onCheckedChange = { v ->
                                    DesktopStore.update { it.copy(dnsLeakProtection = v) }
                                    VpnController.restart(DesktopApp.context)
                                },
                            )
                        }
                    }
                }
            }
            // A heading with no items under it in this list.
            item {
                SettingsSectionTitle(
                    "Маршруты",
                    "Куда отправлять каждое приложение, уже работает между вкладок: VPN, напрямую " +
                        "или через другой прокси",
                )
            }
        }
    }

    // Shown over the Scaffold; only its dismiss action clears the flag, while a successful confirm
    // leaves the app through DesktopWindow.quit.
    if (askAdmin) {
        AdminRestartDialog(onDismiss = { askAdmin = false })
    }

    if (portsDialog) {
        // The fields start from the stored ports, not the live ones from the running VPN.
        PortsDialog(
            socks = desktop.socksPort,
            http = desktop.httpPort,
            onSave = { socks, http ->
                DesktopStore.update { it.copy(socksPort = socks, httpPort = http) }
                VpnController.restart(DesktopApp.context)
                portsDialog = false
                vm.message("Порты сохранены")
            },
            onDismiss = { portsDialog = false },
        )
    }
}

/**
 * Applies a mode that needs no elevation: stores it, restarts the VPN with the new settings and,
 * if autostart is enabled, runs Autostart.sync.
 */
private fun setMode(mode: ConnectionMode) {
    DesktopStore.update { it.copy(mode = mode) }
    VpnController.restart(DesktopApp.context)
    if (DesktopStore.settings.value.autostart) {
        // Autostart.sync runs on its own thread named "autostart", not on the thread that handled
        // the click.
        Thread({ Autostart.sync() }, "autostart").start()
    }
}

/**
 * One radio-style row of the mode group.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun ModeItem(
    index: Int,
    count: Int,
    icon: ImageVector,
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    SegmentedListItem(
        selected = selected,
        onClick = onClick,
        shapes = groupShapes(index, count),
        colors = cardListColors(),
        leadingContent = { IconBubble(icon) },
        trailingContent = {
            RadioButton(
                selected = selected,
                onClick = null,
            )
        },
        supportingContent = { Text(subtitle) },
    ) { Text(title) }
}

/**
 * Confirmation dialog for relaunching the app with administrator rights so it can switch to TUN
 * mode.
 */
@Composable
fun AdminRestartDialog(onDismiss: () -> Unit) {
    // Set after a failed relaunch; it stays set until the dialog leaves composition.
    var error by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Rounded.AdminPanelSettings, contentDescription = null) },
        title = { Text("Нужны права администратора") },
        text = {
            Column {
                Text(
                    "Для режима «${ConnectionMode.TUN.title}» Windows разрешает создать сетевой адаптер " +
                        "только администратору. T1s перезапустится, и Windows спросит разрешение.",
                )
                if (error) {
                    // A null exePath gets the message asking the user to start the executable as
                    // administrator; otherwise the refusal is reported as Windows denying the
                    // rights.
                    val text = if (Win.exePath == null) {
                        "Перезапуск работает только в установленном приложении — запустите T1s.exe от имени администратора"
                    } else {
                        "Windows не дала права администратора"
                    }
                    Text(text, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 12.dp))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val wasActive = VpnController.isActive
                val previous = DesktopStore.settings.value.mode
                // Сохраняем режим ДО перезапуска: новый процесс должен сразу увидеть TUN
                DesktopStore.update { it.copy(mode = ConnectionMode.TUN) }
                if (Win.relaunchElevated(if (wasActive) "${DesktopWindow.ELEVATED_ARG} ${DesktopWindow.CONNECT_ARG}" else DesktopWindow.ELEVATED_ARG)) {
                    DesktopWindow.quit()
                } else {
                    // Relaunch failed, so the stored mode is put back to what it was before the
                    // click and TUN does not stay saved while this process is not elevated.
                    DesktopStore.update { it.copy(mode = previous) }
                    error = true
                }
            }) { Text("Перезапустить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Позже") } },
    )
}

/**
 * Edits both ports as text and returns them to onSave only when both are valid and different.
 */
@Composable
internal fun PortsDialog(
    socks: Int,
    http: Int,
    onSave: (Int, Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The remembered text is seeded once; later changes to socks or http while the dialog is open
    // do not reset the fields.
    var socksText by remember { mutableStateOf(socks.toString()) }
    var httpText by remember { mutableStateOf(http.toString()) }
    // A port is null when the text is empty or outside 1024..65535, e.g. "80" and "70000" both
    // give null.
    val socksValue = socksText.toIntOrNull()?.takeIf { it in 1024..65535 }
    val httpValue = httpText.toIntOrNull()?.takeIf { it in 1024..65535 }
    // Equal ports are rejected, e.g. 8080 for both fields disables the save button.
    val valid = socksValue != null && httpValue != null && socksValue != httpValue
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Rounded.SettingsEthernet, contentDescription = null) },
        title = { Text("Локальные порты") },
        text = {
            Column {
                Text(
                    "Если порт занят другой программой, T1s возьмёт свободный и напишет об этом в журнале.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Non-digits are dropped and input is cut to five characters, so pasting "port
                // 8080" leaves "8080".
                OutlinedTextField(
                    value = httpText,
                    onValueChange = { httpText = it.filter(Char::isDigit).take(5) },
                    label = { Text("HTTP-прокси") },
                    isError = httpValue == null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                )
                OutlinedTextField(
                    value = socksText,
                    onValueChange = { socksText = it.filter(Char::isDigit).take(5) },
                    label = { Text("SOCKS5-прокси") },
                    singleLine = true,
                    isError = socksValue == null || socksValue == httpValue,
                    supportingText = { Text("Используется режимом «Только прокси»") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(socksValue!!, httpValue!!) },
                enabled = valid,
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
