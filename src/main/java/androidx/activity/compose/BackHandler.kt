package androidx.activity.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

import com.nx.most.desktop.BackDispatcher

/**
 * Minimal stub for [androidx.activity.compose.BackHandler] sufficient for shared
 * code when running on the JVM. Registers a handler with [BackDispatcher] while in
 * the composition and removes it on dispose.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val current by rememberUpdatedState(onBack)
    val enabledState by rememberUpdatedState(enabled)
    DisposableEffect(Unit) {
        // The handler reads the latest enabled flag and callback through the updated state, so it
        // is registered once and never re-added.
        val handler = BackDispatcher.Handler({ enabledState }) { current() }
        BackDispatcher.add(handler)
        // Removal on dispose keeps a left composition from handling back presses.
        onDispose { BackDispatcher.remove(handler) }
    }
}
