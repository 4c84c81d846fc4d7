/*
 * Keeps the Windows logon autostart for the installed executable in line with the app settings,
 * either as a value under the current user's Run registry key or as an elevated scheduled task
 * created through schtasks.exe. apply installs one of these and removes the other, along with
 * entries under the older name. sync reads the stored settings and the current Run value and calls
 * apply only when they disagree. Both depend on Win.exePath being non-null, and apply reports
 * failures as a message string instead of throwing.
 */
package com.nx.most.desktop

import android.util.Log
import com.nx.most.AppLog
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File

/**
 * Автозапуск T1s при входе в Windows.
 *
 * - Обычный режим: запись в HKCU\...\Run.
 * - Режим с повышенными правами: запланированная задача с RunLevel HighestAvailable.
 *   При синхронизации в режиме туннеля с правами админа задача перезаписывается.
 */
object Autostart {

    /**
     * True only when Win.exePath is known, which is the same condition apply needs in order to do
     * anything.
     */
    val available: Boolean get() = Win.exePath != null

    /** Включить или выключить автозапуск; возвращает текст ошибки или null. */
    fun apply(enabled: Boolean, elevated: Boolean): String? {
        val exe = Win.exePath ?: return "Автозапуск работает только в установленном приложении"
        val reg = WinReg.HKEY_CURRENT_USER
        return try {
            if (enabled && elevated) {
                // The task definition passes through a temp XML file written as UTF-16LE, matching
                // the encoding its header declares; the finally removes the file whether or not
                // schtasks succeeds.
                val xml = File.createTempFile("t1s-task", ".xml")
                val rc = try {
                    xml.writeText(taskXml(exe), Charsets.UTF_16LE)
                    schtasks("/Create", "/F", "/TN", NAME, "/XML", xml.path)
                } finally {
                    xml.delete()
                }
                // Run entries are deleted only after the task is created, so a failed creation
                // leaves the earlier autostart in place.
                if (rc != 0) return "Не удалось создать задачу планировщика (код $rc)"
                deleteRun(NAME)
                deleteRun(LEGACY)
                schtasks("/Delete", "/F", "/TN", LEGACY)
            } else {
                if (enabled) {
                    Advapi32Util.registrySetStringValue(reg, RUN, NAME, command(exe))
                } else {
                    deleteRun(NAME)
                }
                // The old-name Run value is cleared whether autostart is being enabled or
                // disabled.
                deleteRun(LEGACY)
                // Задача планировщика нужна только в режиме с повышенными правами.
                if (Win.isAdmin) {
                    // schtasks exit codes are ignored here, so deleting a task that does not exist
                    // raises no error.
                    schtasks("/Delete", "/F", "/TN", NAME)
                    schtasks("/Delete", "/F", "/TN", LEGACY)
                }
            }
            null
        } catch (t: Throwable) {
            // Any registry or process failure becomes the returned message, falling back to the
            // exception class name when the exception has no message.
            Log.w(TAG, "apply", t)
            t.message ?: t.javaClass.simpleName
        }
    }

    /**
     * Сверить автозапуск с настройками и при расхождении перезаписать его.
     * `Most` — запись под прежним именем; она заменяется новой.
     */
    fun sync() {
        val settings = DesktopStore.settings.value
        val exe = Win.exePath
        if (!settings.autostart || exe == null) return
        val reg = WinReg.HKEY_CURRENT_USER
        // An old-name Run value maps to an empty string, which never equals command(exe), so the
        // Run branches below rewrite it; a failed read counts as no entry.
        val current = try {
            if (Advapi32Util.registryValueExists(reg, RUN, LEGACY)) {
                ""
            } else {
                if (Advapi32Util.registryValueExists(reg, RUN, NAME))
                    Advapi32Util.registryGetStringValue(reg, RUN, NAME) else null
            }
        } catch (_: Throwable) {
            null
        }
        when {
            // In TUN mode with admin rights, the task is recreated on every sync regardless of the
            // current value.
            settings.mode == ConnectionMode.TUN && Win.isAdmin -> apply(enabled = true, elevated = true)
            // In TUN mode without admin rights, a missing Run value is left alone and only a
            // differing one is rewritten; other modes rewrite whenever the value is missing or
            // differs, and any error text is logged.
            settings.mode == ConnectionMode.TUN ->
                if (current != null && current != command(exe)) apply(enabled = true, elevated = false) else null
            else -> if (current != command(exe)) apply(enabled = true, elevated = false) else null
        }?.let { AppLog.w("Автозапуск: $it") }
    }

    private const val TAG = "MostAutostart"
    private const val LEGACY = "Most"
    private const val RUN = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val NAME = "T1s"
    const val ARG = "--autostart"

    /**
     * Quotes the path so that spaces survive, e.g. C:\Program Files\T1s\T1s.exe becomes
     * "C:\Program Files\T1s\T1s.exe" --autostart.
     */
    private fun command(exe: String) = "\"$exe\" $ARG"

    /**
     * Checks existence first, so removing an absent value does nothing instead of failing.
     */
    private fun deleteRun(name: String) {
        if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN, name))
            Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN, name)
    }

    private fun taskXml(exe: String): String {
        // Escapes only &, < and >, which is enough for element text; & is replaced first so the
        // entities added afterwards are not escaped again.
        fun esc(v: String) = v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        // Gives DOMAIN\name, or just whichever variable is set; the same id is used for the logon
        // trigger and for the principal.
        val user = listOfNotNull(System.getenv("USERDOMAIN"), System.getenv("USERNAME")).joinToString("\\")
        return """
            |${'\uFEFF'}<?xml version="1.0" encoding="UTF-16"?>
            |<Task version="1.2" xmlns="http://schemas.microsoft.com/windows/2004/02/mit/task">
            |  <RegistrationInfo><Description>T1s: VPN при входе в Windows</Description></RegistrationInfo>
            |  <Triggers><LogonTrigger><Enabled>true</Enabled><UserId>${esc(user)}</UserId></LogonTrigger></Triggers>
            |  <Principals><Principal id="Author"><UserId>${esc(user)}</UserId><LogonType>InteractiveToken</LogonType><RunLevel>HighestAvailable</RunLevel></Principal></Principals>
            |  <Settings>
            |    <MultipleInstancesPolicy>IgnoreNew</MultipleInstancesPolicy>
            |    <DisallowStartIfOnBatteries>false</DisallowStartIfOnBatteries>
            |    <StopIfGoingOnBatteries>false</StopIfGoingOnBatteries>
            |    <ExecutionTimeLimit>PT0S</ExecutionTimeLimit>
            |    <Priority>7</Priority>
            |  </Settings>
            |  <Actions Context="Author"><Exec><Command>${esc(exe)}</Command><Arguments>$ARG</Arguments></Exec></Actions>
            |</Task>
        """.trimMargin() + "\n"
    }

    /**
     * Merges stderr into stdout and reads it all before waitFor, so a full output pipe cannot
     * stall the child; the exit code is returned.
     */
    private fun schtasks(vararg args: String): Int {
        val process = ProcessBuilder(listOf("schtasks.exe") + args).redirectErrorStream(true).start()
        process.inputStream.readAllBytes()
        return process.waitFor()
    }
}
