/*
 * Switches the title bar to dark or light mode, then colours its caption with the given sidebar
 * and text colours as ARGB.
 */
package com.nx.most.desktop

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.window.FrameWindowScope

import com.nx.most.pc.PcColors

fun FrameWindowScope.applyTitleBarColors(dark: Boolean, pc: PcColors) {
  Win.darkTitleBar(window, dark)
  Win.captionColors(window, pc.sidebar.toArgb(), pc.text.toArgb())
}
