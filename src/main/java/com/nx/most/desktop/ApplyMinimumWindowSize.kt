package com.nx.most.desktop

import androidx.compose.ui.window.FrameWindowScope

import java.awt.Dimension

fun FrameWindowScope.applyMinimumWindowSize() {
  // Stored before sizing so DesktopWindow has the window handle for later calls.
  com.nx.most.desktop.DesktopWindow.window = window
  val workingArea = com.nx.most.desktop.usableArea()
  // Never demand more than the screen's usable area can hold.
  window.minimumSize =
    Dimension(minOf(880, workingArea?.width ?: 880), minOf(560, workingArea?.height ?: 560))
}
