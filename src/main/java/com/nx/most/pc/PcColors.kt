package com.nx.most.pc

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Resolved palette.
 */
@Immutable
data class PcColors(
    val dark: Boolean,

    // surfaces
    val window: Color,
    val sidebar: Color,
    val panel: Color,
    val border: Color,
    val field: Color,

    // interaction
    val hover: Color,
    val pressed: Color,
    val selected: Color,
    val divider: Color,

    // text
    val text: Color,
    val muted: Color,
    val faint: Color,

    // status / accents
    val accent: Color,
    val onAccent: Color,
    val good: Color,
    val warn: Color,
    val bad: Color,

    // inverse
    val inverse: Color,
    val onInverse: Color,
)
