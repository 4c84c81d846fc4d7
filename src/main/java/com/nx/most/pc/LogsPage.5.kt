package com.nx.most.pc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Save
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.nx.most.AppLog
import com.nx.most.data.AppSettings
import com.nx.most.desktop.DesktopApp
import com.nx.most.desktop.FilePicker
import com.nx.most.ui.MainViewModel
import com.nx.most.vpn.VpnState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Копирует журнал в буфер обмена; слишком длинный журнал — только его конец. */
private fun copyAll(
    scope: CoroutineScope,
    ui: PcUi,
    shown: List<AppLog.Entry>,
    vm: MainViewModel,
    coreVersion: State<String>,
    settings: State<AppSettings>,
    vpn: State<VpnState>,
) {
    scope.launch {
        val (head, text) = exported(shown, vm, coreVersion, settings, vpn)
        // Above 150000 characters only the last 150000 are kept, prefixed by the header and an
        // ellipsis line, so the newest entries survive. Nothing is cut when the length is exactly
        // 150000.
        if (text.length > 150000) {
            // The header stays whole and is not counted against the limit, so the copied text can
            // exceed 150000 characters.
            ui.copy(head + "\n\u2026\n" + text.takeLast(150000),
                "Скопирован конец журнала \u2014 целиком его можно сохранить в файл")
        } else {
            ui.copy(text, "Журнал скопирован")
        }
    }
}

/** Сохраняет журнал в выбранный пользователем файл. */
private fun save(
    scope: CoroutineScope,
    vm: MainViewModel,
    shown: List<AppLog.Entry>,
    coreVersion: State<String>,
    settings: State<AppSettings>,
    vpn: State<VpnState>,
) {
    scope.launch {
        // Locale.US keeps the timestamp digits ASCII whatever the system locale, giving names like
        // t1s-log-20240101-120000.txt.
        val name = "t1s-log-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".txt"
        // A cancelled dialog returns null and ends the coroutine without any message.
        val target = FilePicker.save("Сохранить журнал", name) ?: return@launch
        val text = exported(shown, vm, coreVersion, settings, vpn).second
        // The write runs on the IO dispatcher, and any exception becomes a failure message instead
        // of escaping the coroutine.
        val ok = withContext(Dispatchers.IO) {
            runCatching { File(target).writeText(text) }.isSuccess
        }
        vm.message(if (ok) "Журнал сохранён: " + File(target).name else "Не удалось сохранить журнал")
    }
}

/** Кнопки заголовка страницы журнала: копирование, сохранение и очистка. */
@Composable
private fun RowScope.LogsHeaderActions(
    scope: CoroutineScope,
    coreVersion: State<String>,
    settings: State<AppSettings>,
    vpn: State<VpnState>,
    shown: List<AppLog.Entry>,
    vm: MainViewModel,
    ui: PcUi,
    entries: MutableState<List<AppLog.Entry>>,
) {
    PcButton("Копировать", { copyAll(scope, ui, shown, vm, coreVersion, settings, vpn) },
        icon = Icons.Rounded.ContentCopy, enabled = shown.isNotEmpty())
    PcButton("Сохранить\u2026", { save(scope, vm, shown, coreVersion, settings, vpn) },
        icon = Icons.Rounded.Save, enabled = shown.isNotEmpty())
    PcIconButton(Icons.Rounded.DeleteSweep, "Очистить журнал", {
        ui.confirm("Очистить журнал?", "Записи приложения и ядра Xray будут удалены.", "Очистить") {
            // The displayed list is emptied before the stored log is cleared, so the page goes
            // blank at once.
            entries.value = emptyList()
            AppLog.clear(DesktopApp.context)
        }
    }, enabled = entries.value.isNotEmpty())
}
