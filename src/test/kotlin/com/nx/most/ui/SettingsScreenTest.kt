/*
 * Opens Store and MainViewModel over a temporary directory and drives the settings-screen handlers
 * and group toggles. It then checks the settings in memory, the settings.json written after
 * flushNow, and the flush of pending writes when init is called again.
 */
package com.nx.most.ui

import android.app.Application
import com.nx.most.data.AccentColor
import com.nx.most.data.Store
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SettingsScreenTest {
    @Test
    fun `settings switches, accent and group collapse write their own fields to settings json`() {
        val dir = Files.createTempDirectory("most-settings").toFile()
        // The property is set only if no earlier test in this JVM has set it; the store itself
        // lives under the Application's directory, as the JSON path below shows.
        if (System.getProperty("most.data.dir") == null) System.setProperty("most.data.dir", dir.path)
        val app = Application(dir)
        Store.init(app)
        val vm = MainViewModel(app)
        runBlocking { withTimeout(10_000) { Store.isLoaded.first { it } } }
        // Dynamic colour starts on; the check after the handlers expects it off, so one of them
        // switches it off.
        vm.updateSettings(false) { it.copy(dynamicColor = true) }

        // Обработчики переключателей IPv6, «Торренты напрямую», «Блокировать QUIC» и палитры.
        updateIpv6(vm, true)
        updateTorrentDirect(vm, false)
        updateBlockQuic(vm, false)
        setAccent(vm, AccentColor.TEAL)
        // Сворачивание группы «Мои серверы» и подписки.
        vm.toggleGroup("manual")
        vm.toggleGroup("A")
        // Toggling A twice restores it, so only manual stays collapsed.
        vm.toggleGroup("A")

        val s = Store.settings.value
        assertEquals(listOf(true, false, false), listOf(s.ipv6, s.torrentDirect, s.blockQuic))
        assertEquals(AccentColor.TEAL, s.accent)
        assertFalse(s.dynamicColor)
        assertEquals(setOf("manual"), s.collapsedGroups)
        // flushNow writes the pending settings to disk, so the file can be read right away.
        runBlocking { Store.flushNow() }
        val json = File(dir, "store/settings.json").readText()
        assertContains(json, "\"ipv6\":true")
        assertContains(json, "\"collapsedGroups\":[\"manual\"]")

        // Новый init() в задержке записи сначала сохраняет ожидающие изменения.
        updateIpv6(vm, false)
        Store.init(app)
        assertContains(File(dir, "store/settings.json").readText(), "\"ipv6\":false")
    }
}
