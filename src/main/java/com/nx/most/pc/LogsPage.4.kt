package com.nx.most.pc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.nx.most.AppLog
import com.nx.most.desktop.DesktopStore
import com.nx.most.ui.MainViewModel
import com.nx.most.util.buildInfoLine
import com.nx.most.vpn.VpnState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Размечает строку лога: строки приложения получают акцентную метку `T1s `, ошибки и предупреждения —
 * жирную метку `E `/`W `. В строках доступа тег маршрута в квадратных скобках в конце красится
 * цветом маршрута (block/direct/proxy).
 */
private fun annotate(e: AppLog.Entry, accent: Color, routes: RouteColors): AnnotatedString {
    val text = e.text
    return buildAnnotatedString {
        when {
            // APP lines always get the accent mark, even when they are errors or warnings, so such
            // lines show no E/W mark.
            e.source == AppLog.Source.APP -> withStyle(SpanStyle(color = accent, fontWeight = FontWeight.Bold)) { append("T1s ") }
            e.severity == AppLog.Severity.ERROR || e.severity == AppLog.Severity.WARNING ->
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(if (e.severity == AppLog.Severity.ERROR) "E " else "W ")
                }
        }
        val open = text.lastIndexOf(" [")
        val close = text.lastIndexOf(']')
        // Non-access lines, and lines without a closing bracket after the last " [", are appended
        // unchanged with no coloring.
        if (e.severity != AppLog.Severity.ACCESS || open < 0 || close <= open) {
            append(text)
            return@buildAnnotatedString
        }
        // Последнее слово в скобках — тег выбранного маршрута.
        val tag = text.substring(open + 2, close).substringAfterLast(' ').lowercase()
        val tagColor = when {
            tag.startsWith("block") -> routes.block
            tag.startsWith("direct") -> routes.direct
            tag.startsWith("proxy") -> routes.proxy
            else -> null
        }
        // Cutting at open + 1 keeps the space before "[" uncolored, so only "[...]" takes the
        // route color.
        append(text.substring(0, open + 1))
        if (tagColor != null) withStyle(SpanStyle(color = tagColor, fontWeight = FontWeight.SemiBold)) { append(text.substring(open + 1, close + 1)) }
        else append(text.substring(open + 1, close + 1))
        append(text.substring(close + 1))
    }
}

@Composable
fun LogsPage(vm: MainViewModel) {
    val settings by vm.settings.collectAsState()
    val coreVersion by vm.coreVersion.collectAsState()
    val vpn by vm.vpn.collectAsState()
    var entries by remember { mutableStateOf(emptyList<AppLog.Entry>()) }
    var source by remember { mutableStateOf(LogSource.entries.first()) }
    var problems by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var follow by remember { mutableStateOf(true) }

    // Шапка экспорта: сборка, ядро, режим, подробность лога и состояние VPN.
    fun header(): String = buildString {
        append(buildInfoLine()).append('\n')
        // The mode is read from DesktopStore at call time, while the log level comes from the
        // collected settings state.
        append(
            "Ядро: ${coreVersion ?: "?"} · режим: ${DesktopStore.settings.value.mode.title}" +
                " · подробность: ${settings.logLevel.title}"
        ).append('\n')
        // The when has no else branch, so any new VpnState must get a label here.
        val state = when (val v = vpn) {
            is VpnState.Connected -> "подключён к «${v.serverName}»"
            VpnState.Connecting -> "подключается"
            VpnState.Stopping -> "отключается"
            is VpnState.Failed -> "ошибка — ${v.message}"
            VpnState.Disconnected -> "отключён"
        }
        append("VPN: $state").append('\n')
    }

    // Возвращает шапку и текст лога, очищенный редактором модели; экспорт идёт вне главного потока.
    suspend fun exported(shown: List<AppLog.Entry>): Pair<String, String> {
        val head = header() + "Скрыты адреса и ключи серверов, ссылки подписок, HWID и IP-адреса.\n"
        val list = shown
        val redactor = vm.logRedactor()
        // The same header is returned and also given to export, so the caller gets it alongside
        // the redacted text. The redactor is taken on the calling thread, and only the export runs
        // on Dispatchers.Default.
        return head to withContext(Dispatchers.Default) { AppLog.export(list, head, redactor) }
    }
}
