/*
 * Keeps desktop settings in a StateFlow that is filled once from desktop.json and writes each
 * changed value back to that file. Callers read settings and change it only through update, which
 * runs under the object's lock, publishes the new value and then saves it. A missing or unreadable
 * file yields default settings, and a failed save is only logged.
 */
package com.nx.most.desktop

import android.util.Log
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Desktop-only persistent settings, stored as `desktop.json` in the app's data directory.
 */
object DesktopStore {
    private const val TAG = "MostDesktop"
    /**
     * Rebuilt on each access, so it follows the current DesktopApp.dataDir.
     */
    private val file: File get() = File(DesktopApp.dataDir, "desktop.json")

    private val json = Json {
        // Extra keys in the file do not make loading fall back to defaults.
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<DesktopSettings> = _settings.asStateFlow()

    private fun load(): DesktopSettings = runCatching {
        if (file.isFile) json.decodeFromString<DesktopSettings>(file.readText()) else DesktopSettings()
    }.getOrElse {
        Log.w(TAG, "desktop.json unreadable", it)
        DesktopSettings()
    }

    @Synchronized
    fun update(transform: (DesktopSettings) -> DesktopSettings) {
        val next = transform(_settings.value)
        // An unchanged value skips the disk write.
        if (next == _settings.value) return
        _settings.value = next
        // Write to a temp file first, then move it over the real one atomically.
        runCatching {
            // Same directory as the target, so the move stays on one file system, as ATOMIC_MOVE
            // needs.
            val tmp = File(file.parentFile, "desktop.json.tmp")
            tmp.writeText(json.encodeToString(next))
            Files.move(
                tmp.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }.onFailure { Log.w(TAG, "save desktop.json", it) }
    }
}
