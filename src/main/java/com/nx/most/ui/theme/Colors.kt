package com.nx.most.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** True when the scheme's surface is dark. */
fun ColorScheme.isDark() = surface.luminance() < 0.5f

/** Background behind scrolling content. */
val ColorScheme.screen: Color get() = if (isDark()) surface else surfaceContainer

/** Card surface. */
val ColorScheme.card: Color get() = if (isDark()) surfaceContainer else surfaceContainerLowest

/** Inset surface — rows sitting inside a card. */
val ColorScheme.cardInset: Color get() = if (isDark()) surfaceContainerHighest else surfaceContainer

/** Floating surface — dialogs, bottom sheets. */
val ColorScheme.floating: Color get() = if (isDark()) surfaceContainerHigh else surfaceContainerLowest
