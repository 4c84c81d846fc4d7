/*
 * Checks the log page helpers on four fixed entries. filterLog is tested for source, problems-only
 * and word search, logLineText for one copied row, exported for the header and a text that hides a
 * known server's address, and clipped for the clipboard size limit.
 */
package com.nx.most.pc

import androidx.compose.runtime.mutableStateOf
import com.nx.most.AppLog
import com.nx.most.AppLog.Severity
import com.nx.most.AppLog.Source
import com.nx.most.data.AppSettings
import com.nx.most.vpn.VpnState
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class LogsPageTest {
    private val entries = listOf(
        AppLog.Entry(1_000, Severity.INFO, Source.APP, "Подключено к «Alpha»"),
        AppLog.Entry(2_000, Severity.ACCESS, Source.CORE, "from 127.0.0.1:5000 accepted tcp:10.0.0.1:443 [proxy]"),
        AppLog.Entry(3_000, Severity.WARNING, Source.CORE, "Ошибка соединения: тайм-аут"),
        AppLog.Entry(4_000, Severity.ERROR, Source.APP, "Не удалось обновить подписку"),
    )

    @Test
    fun filterSourceProblemsAndSearch() {
        assertEquals(entries, filterLog(entries, LogSource.ALL, false, "   "))
        assertEquals(entries.filter { it.source == Source.CORE }, filterLog(entries, LogSource.CORE, false, ""))
        // Among app entries with problems only, the INFO line drops and the ERROR line stays.
        assertEquals(listOf(entries[3]), filterLog(entries, LogSource.APP, true, ""))
        // Регистр, «ё» и лишние пробелы не мешают поиску; все слова должны найтись.
        assertEquals(listOf(entries[2]), filterLog(entries, LogSource.ALL, false, "ОШИБКА  тайм"))
        // Every word must appear in the same entry; «ошибка» and «подписку» sit in different ones,
        // so nothing passes.
        assertEquals(emptyList(), filterLog(entries, LogSource.ALL, false, "ошибка подписку"))
    }

    @Test
    fun copyRowAndAllHideServerAddress() {
        val ui = pagesUi()
        ui.vm.importText("vless://11111111-1111-1111-1111-111111111111@10.0.0.1:443?type=tcp&security=none#Alpha")
        // UTC makes 2_000 ms print as 00:00:02.000 on any machine.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The row is the time, A for the ACCESS severity, Xray for the CORE source, then the
        // message with the address untouched.
        assertEquals("1970-01-01 00:00:02.000 A Xray from 127.0.0.1:5000 accepted tcp:10.0.0.1:443 [proxy]",
            logLineText(entries[1], format))

        val (head, text) = runBlocking {
            // Takes the version text, settings and VPN state as Compose states and returns the
            // header and the whole text.
            exported(entries, ui.vm, mutableStateOf("Xray 26"), mutableStateOf(AppSettings()), mutableStateOf(VpnState.Disconnected))
        }
        assertTrue(text.startsWith(head.trimEnd()))
        assertTrue("VPN: отключён" in head)
        assertTrue("accepted tcp:" in text && "[proxy]" in text)
        // The imported server's address is gone from the export, while the rest of the access line
        // stays.
        assertFalse("10.0.0.1" in text)

        // Слишком длинный журнал копируется концом, шапка остаётся целиком.
        val long = "x".repeat(150_001) + "END"
        val (copied, done) = clipped(head, long)
        // The log is 150 004 characters long; the copy keeps the header, three more characters and
        // the last 150 000 characters, which end with END.
        assertTrue(copied.startsWith(head) && copied.endsWith("END") && copied.length == head.length + 3 + 150_000)
        assertTrue(done.startsWith("Скопирован конец"))
        assertEquals(text to "Журнал скопирован", clipped(head, text))
    }
}
