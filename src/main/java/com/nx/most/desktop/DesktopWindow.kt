package com.nx.most.desktop

import androidx.compose.ui.awt.ComposeWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Holds the app's [ComposeWindow] and window-level callbacks. */
object DesktopWindow {
    @Volatile
    var window: ComposeWindow? = null

    /** Command-line arguments. */
    const val ELEVATED_ARG = "--elevated"

    const val CONNECT_ARG = "--connect"

    const val QUIT_ARG = "--quit"

    /** Callbacks that show the window and quit the app. */
    var show: () -> Unit = {}
    var quit: () -> Unit = {}

    /**
     * Hides the window while [block] runs, then shows it again and brings it to the front,
     * also when [block] throws. The delay gives the window manager time to apply the hide.
     */
    suspend fun <T> hiddenWhile(block: suspend () -> T): T {
        val w = window
        // Capturing the window once keeps hide and show on the same instance even if window is
        // replaced meanwhile.
        val wasVisible = withContext(Dispatchers.Main) { w?.isVisible == true }
        if (wasVisible) {
            withContext(Dispatchers.Main) { w?.isVisible = false }
            delay(350)
        }
        return try {
            block()
        } finally {
            // A window hidden before the call stays hidden afterwards, since only a visible one is
            // restored.
            if (wasVisible) withContext(Dispatchers.Main) {
                w?.isVisible = true
                w?.toFront()
            }
        }
    }
}
