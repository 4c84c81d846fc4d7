package com.nx.most.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.nx.most.AppLog
import com.nx.most.data.Store
import com.nx.most.data.ThemeMode
import com.nx.most.desktop.DesktopApp
import com.nx.most.desktop.EscapeKeyBack
import com.nx.most.desktop.ToggleFromWindow
import com.nx.most.pc.PcUi
import com.nx.most.ui.theme.MostTheme

/**
 * Пример хоста мобильной раскладки: окно с [AppRoot] на настоящей [MainViewModel]. Кнопка VPN —
 * тот же переключатель, что у программы, вставка — её импорт из буфера обмена.
 *
 * mvn -q exec:java -Dexec.mainClass=com.nx.most.ui.AppRootExampleKt
 */
fun main() {
    val ctx = DesktopApp.context
    AppLog.init(ctx)
    Store.init(ctx)
    val vm = MainViewModel(ctx)
    application {
        val scope = rememberCoroutineScope()
        val ui = remember { PcUi(vm, scope) }
        val settings by vm.settings.collectAsState()
        Window(onCloseRequest = ::exitApplication, title = "T1s", state = rememberWindowState(size = DpSize(420.dp, 860.dp)), onPreviewKeyEvent = EscapeKeyBack) {
            val dark = when (settings.theme) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            MostTheme(dark, settings.dynamicColor, settings.accent, settings.pureBlack) {
                AppRoot(vm, ToggleFromWindow(ctx, ui, vm), ui::pasteClipboard)
            }
        }
    }
}
