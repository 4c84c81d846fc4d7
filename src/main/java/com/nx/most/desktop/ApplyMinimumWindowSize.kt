package com.nx.most.desktop

import androidx.compose.ui.window.FrameWindowScope

import java.awt.Dimension

fun FrameWindowScope.applyMinimumWindowSize() {
  // Stored before sizing so DesktopWindow has the window handle for later calls.
  DesktopWindow.window = window
  val workingArea = usableArea()
  // Never demand more than the screen's usable area can hold.
  window.minimumSize =
    Dimension(minOf(MIN_WIDTH, workingArea?.width ?: MIN_WIDTH), minOf(MIN_HEIGHT, workingArea?.height ?: MIN_HEIGHT))
}
