/*
 * Shows native AWT save and open dialogs on the main dispatcher, parented to DesktopWindow.window.
 * Each call waits until the modal dialog closes, then joins the chosen directory and file name, or
 * returns null.
 */
package com.nx.most.desktop

import java.awt.FileDialog
import java.io.File
import java.io.FilenameFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Minimal native file dialogs via [java.awt.FileDialog].
 */
object FilePicker {

    /** Save-file dialog. Returns the chosen path or null if cancelled. */
    suspend fun save(title: String, name: String): String? =
        withContext(Dispatchers.Main) {
            val dialog = FileDialog(DesktopWindow.window, title, FileDialog.SAVE).apply {
                file = name
                // Starts in home's Documents subfolder when it exists, else in home; if user.home
                // is unset, directory is set to null.
                directory = System.getProperty("user.home")?.let { home ->
                    File(home, "Documents").takeIf { it.isDirectory }?.path ?: home
                }
            }
            dialog.isVisible = true
            // A cancelled dialog leaves file null, which ends the block early with null.
            val fileName = dialog.file ?: return@withContext null
            File(dialog.directory, fileName).path
        }

    /** File-open dialog restricted to the given extensions. Null if cancelled. */
    suspend fun open(title: String, extensions: List<String>): File? =
        withContext(Dispatchers.Main) {
            val dialog = FileDialog(DesktopWindow.window, title, FileDialog.LOAD).apply {
                // Pre-fills the name field with a wildcard pattern, e.g. [png, jpg] gives
                // "*.png;*.jpg"; the filter below matches the same extensions ignoring case.
                file = extensions.joinToString(";") { "*.$it" }
                filenameFilter = FilenameFilter { _, name ->
                    extensions.any { ext -> name.endsWith(".$ext", ignoreCase = true) }
                }
            }
            dialog.isVisible = true
            val fileName = dialog.file ?: return@withContext null
            File(dialog.directory, fileName)
        }
}
