/*
 * Saves the main window's size and maximized state to DesktopStore as they change. Placement and
 * size are watched as one pair and written 500 ms after changes stop. Maximized sets only the
 * flag, floating stores the rounded width and height, and fullscreen writes nothing.
 */
package com.nx.most.desktop

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

import kotlin.math.roundToInt

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

suspend fun trackWindowSize(windowState: WindowState) {
  val initialSize = windowState.size
  var userResized = false
  snapshotFlow { windowState.placement to windowState.size }.collectLatest { (placement, size) ->
    // Wait for the window to settle; a newer change cancels this one.
    delay(500)
    when (placement) {
      WindowPlacement.Maximized ->
        DesktopStore.update { it.copy(maximized = true) }
      WindowPlacement.Floating -> {
        // Nothing is saved until the window has a concrete size.
        if (size == DpSize.Unspecified) return@collectLatest
        // The untouched start size is not saved as a user choice.
        if (!userResized && size == initialSize) {
          DesktopStore.update { it.copy(maximized = false) }
          return@collectLatest
        }
        // From here on, a return to the start size is saved rather than skipped.
        userResized = true
        DesktopStore.update {
          it.copy(
            mainWidth = size.width.value.roundToInt(),
            mainHeight = size.height.value.roundToInt(),
            maximized = false
          )
        }
      }
      WindowPlacement.Fullscreen -> Unit
    }
  }
}
