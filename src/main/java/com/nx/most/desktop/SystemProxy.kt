package com.nx.most.desktop

import android.util.Log
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Points the Windows system proxy (WinINet settings of the current user) at our local HTTP bridge
 * (127.0.0.1:httpPort), and puts the user's previous settings back on [restore].
 */
object SystemProxy {
    private const val TAG = "MostProxy"
    private const val KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings"
    private val HKCU = WinReg.HKEY_CURRENT_USER
    private val json = Json { ignoreUnknownKeys = true }
    private val backup get() = File(DesktopApp.dataDir, "proxy-backup.json")

    @Serializable
    private data class Saved(val enable: Int, val server: String?, val override: String?, val autoConfig: String?)

    fun enable(httpPort: Int) {
        if (!DesktopApp.isWindows) return
        // Snapshot the user's existing proxy settings once, so restore can put them back.
        if (!backup.exists()) {
            // Fields missing from the registry are saved as null, so restore deletes them rather
            // than writing empty values; an absent ProxyEnable is saved as 0.
            val saved = Saved(
                enable = readInt("ProxyEnable") ?: 0,
                server = readString("ProxyServer"),
                override = readString("ProxyOverride"),
                autoConfig = readString("AutoConfigURL"),
            )
            // Written before any registry change, so a crash after this point still leaves the
            // original settings recoverable on the next restore.
            backup.writeText(json.encodeToString(Saved.serializer(), saved))
        }
        Advapi32Util.registrySetIntValue(HKCU, KEY, "ProxyEnable", 1)
        Advapi32Util.registrySetStringValue(HKCU, KEY, "ProxyServer", "127.0.0.1:$httpPort")
        // Keep local and LAN addresses out of the proxy.
        Advapi32Util.registrySetStringValue(HKCU, KEY, "ProxyOverride", BYPASS)
        // A PAC URL would take precedence over ProxyServer; clear it so our proxy is used.
        if (readString("AutoConfigURL") != null)
            Advapi32Util.registryDeleteValue(HKCU, KEY, "AutoConfigURL")
        Win.refreshInternetSettings()
    }

    /** Restore the user's previous proxy settings; does nothing when no backup exists. */
    fun restore() {
        // Without a backup there is nothing known to restore, so the registry is left untouched.
        if (!DesktopApp.isWindows || !backup.exists()) return
        runCatching {
            val saved = json.decodeFromString(Saved.serializer(), backup.readText())
            Advapi32Util.registrySetIntValue(HKCU, KEY, "ProxyEnable", saved.enable)
            writeOrDelete("ProxyServer", saved.server)
            writeOrDelete("ProxyOverride", saved.override)
            writeOrDelete("AutoConfigURL", saved.autoConfig)
        }.onFailure {
            Log.w(TAG, "restore", it)
            // Fall back to switching the proxy off.
            runCatching { Advapi32Util.registrySetIntValue(HKCU, KEY, "ProxyEnable", 0) }
        }
        // Deleted even when restoring failed, so the next enable takes a fresh snapshot instead of
        // reusing a bad file.
        backup.delete()
        // Without this notification, running programs keep using the old proxy settings until they
        // reread the registry.
        Win.refreshInternetSettings()
    }

    /**
     * Any registry error reads as "absent", so a failed read is backed up as null.
     */
    private fun readInt(name: String): Int? =
        runCatching {
            if (Advapi32Util.registryValueExists(HKCU, KEY, name)) Advapi32Util.registryGetIntValue(HKCU, KEY, name) else null
        }.getOrNull()

    private fun readString(name: String): String? =
        runCatching {
            if (Advapi32Util.registryValueExists(HKCU, KEY, name)) Advapi32Util.registryGetStringValue(HKCU, KEY, name) else null
        }.getOrNull()

    /**
     * A null value means the setting did not exist before, so it is removed to match.
     */
    private fun writeOrDelete(name: String, value: String?) {
        if (value != null) Advapi32Util.registrySetStringValue(HKCU, KEY, name, value)
        else if (Advapi32Util.registryValueExists(HKCU, KEY, name)) Advapi32Util.registryDeleteValue(HKCU, KEY, name)
    }

    /**
     * Covers loopback, the private ranges 10/8, 172.16/12 and 192.168/16, and link-local; 172.16
     * through 172.31 are listed one by one.
     */
    private const val BYPASS =
        "localhost;127.*;10.*;172.16.*;172.17.*;172.18.*;172.19.*;172.20.*;172.21.*;172.22.*;" +
            "172.23.*;172.24.*;172.25.*;172.26.*;172.27.*;172.28.*;172.29.*;172.30.*;172.31.*;192.168.*;169.254.*;<local>"
}
