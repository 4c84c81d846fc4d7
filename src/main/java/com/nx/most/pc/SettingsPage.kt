package com.nx.most.pc

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nx.most.data.AccentColor
import com.nx.most.data.DnsPreset
import com.nx.most.data.LogLevel
import com.nx.most.data.ThemeMode
import com.nx.most.desktop.Autostart
import com.nx.most.desktop.ConnectionMode
import com.nx.most.desktop.DesktopStore
import com.nx.most.ui.autostartError
import com.nx.most.ui.geoSummary
import com.nx.most.ui.routingSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Страница настроек: оформление, подключение и маршрутизация, система и журнал. */
@Composable
fun SettingsPage(ui: PcUi) {
    val vm = ui.vm
    val settings by vm.settings.collectAsState()
    val desktopState = DesktopStore.settings.collectAsState()
    val desktop by desktopState
    val routing by vm.routingInfo.collectAsState()
    val geo by vm.geoStatus.collectAsState()
    val crash by vm.crashReport.collectAsState()
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().padding(start = 28.dp, top = 20.dp, end = 20.dp, bottom = 20.dp)) {
        PageHeader("Настройки")
        Spacer(Modifier.height(14.dp))
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(Modifier.fillMaxSize().verticalScroll(ui.settingsScroll).padding(end = 12.dp)) {
                Section("Оформление") {
                    SettingRow("Тема") {
                        PcSegmented(
                            options = listOf(ThemeMode.SYSTEM to "Как в системе", ThemeMode.LIGHT to "Светлая", ThemeMode.DARK to "Тёмная"),
                            selected = settings.theme,
                            onSelect = { t -> vm.updateSettings(applyToVpn = false) { it.copy(theme = t) } },
                            modifier = Modifier.width(360.dp),
                        )
                    }
                    SettingRow("Акцентный цвет") {
                        PcSelect(settings.accent, AccentColor.entries, { it.title },
                            { a -> vm.updateSettings(applyToVpn = false) { it.copy(accent = a) } })
                    }
                    SettingRow("Чистый чёрный фон", "В тёмной теме — для OLED-экранов") {
                        PcToggle(settings.pureBlack, { v -> vm.updateSettings(applyToVpn = false) { it.copy(pureBlack = v) } })
                    }
                }
                Section("Подключение") {
                    SettingRow("Режим", if (desktop.mode == ConnectionMode.TUN) "Весь трафик системы идёт через VPN"
                        else "Через VPN идут программы, которые учитывают системный прокси") {
                        PcSegmented(
                            options = ConnectionMode.entries.map { it to it.title },
                            selected = desktop.mode,
                            onSelect = ui::chooseMode,
                            modifier = Modifier.width(360.dp),
                        )
                    }
                    SettingRow("Порты прокси", "SOCKS5 ${desktop.socksPort} · HTTP ${desktop.httpPort}") {
                        PcButton("Изменить", { ui.modal = Modal.Ports })
                    }
                    SettingRow("Правила маршрутизации", routingSummary(routing, settings)) {
                        PcButton("Правила", { ui.modal = Modal.Routing })
                    }
                    SettingRow("Геобазы", geoSummary(geo)) {
                        PcButton("Обновить", vm::updateGeo, enabled = !geo.updating)
                    }
                    SettingRow("DNS", "Запросы DNS идут зашифрованными (DNS-over-HTTPS)") {
                        PcSelect(settings.dns, DnsPreset.entries, { it.title },
                            { d -> vm.updateSettings(applyToVpn = true) { it.copy(dns = d) } })
                    }
                    SettingRow("IPv6", "Пускать IPv6-адреса через VPN") {
                        PcToggle(settings.ipv6, { v -> vm.updateSettings(applyToVpn = true) { it.copy(ipv6 = v) } })
                    }
                    SettingRow("Блокировать QUIC", "Сайты переходят на TCP — так стабильнее через VPN") {
                        PcToggle(settings.blockQuic, { v -> vm.updateSettings(applyToVpn = true) { it.copy(blockQuic = v) } })
                    }
                    SettingRow("Торренты напрямую", "BitTorrent идёт мимо VPN") {
                        PcToggle(settings.torrentDirect, { v -> vm.updateSettings(applyToVpn = true) { it.copy(torrentDirect = v) } })
                    }
                }
                Section("Система") {
                    SettingRow("Запускать вместе с Windows",
                        if (Autostart.available) "Приложение стартует свёрнутым в трей"
                        else "Автозапуск работает только в установленном приложении") {
                        PcToggle(desktop.autostart, { v ->
                            scope.launch {
                                // Флаг сохраняется, только когда система приняла изменение.
                                val error = withContext(Dispatchers.IO) { autostartError(v, desktopState) }
                                if (error == null) DesktopStore.update { it.copy(autostart = v) } else vm.message(error)
                            }
                        }, enabled = Autostart.available)
                    }
                    SettingRow("Сворачивать в трей", "Закрытие окна оставляет VPN работать в трее") {
                        PcToggle(desktop.closeToTray, { v -> DesktopStore.update { it.copy(closeToTray = v) } })
                    }
                    SettingRow("Подробность журнала", logLevelHint(settings.logLevel)) {
                        PcSelect(settings.logLevel, LogLevel.entries, ::logLevelLabel, vm::setLogLevel, hint = ::logLevelHint)
                    }
                    SettingRow("Отчёт о сбое", if (crash != null) "Приложение в прошлый раз завершилось аварийно"
                        else "Сбоев не было") {
                        PcButton("Открыть", { ui.modal = Modal.Crash }, enabled = crash != null)
                    }
                    SettingRow("Лицензии", "Компоненты с открытым исходным кодом") {
                        PcButton("Открыть", { ui.modal = Modal.Licenses })
                    }
                }
            }
            VerticalScrollbar(
                rememberScrollbarAdapter(ui.settingsScroll),
                Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            )
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(title, color = LocalPc.current.muted, style = PcType.section, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
    PcCard(Modifier.fillMaxWidth().widthIn(max = 860.dp), content = content)
    Spacer(Modifier.height(20.dp))
}

@Composable
private fun SettingRow(title: String, hint: String? = null, control: @Composable () -> Unit) {
    val pc = LocalPc.current
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = pc.text, style = PcType.body)
            hint?.let { Text(it, color = pc.muted, style = PcType.small) }
        }
        Spacer(Modifier.width(16.dp))
        control()
    }
}
