/*
 * Sets up the app fonts. Onest comes from one variable font file registered four times, at weights
 * 400, 500, 600 and 700, with the wght axis set to match. Flag emoji get their own font family.
 * The Material 3 typography keeps every default size and weight but draws all fifteen styles in
 * Onest, so each style's weight picks the matching registered Onest entry.
 */
package com.nx.most.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/** Onest — переменный шрифт из ресурсов: одно начертание на каждый вес оси wght. */
val onest: FontFamily = FontFamily(
    listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold).map { w ->
        Font(
            resource = "font/onest.ttf",
            weight = w,
            variationSettings = FontVariation.Settings(FontVariation.weight(w.weight)),
        )
    },
)

/** Флаги стран: эмодзи-флаги рисуются этим шрифтом, а не системным. */
val flagFont: FontFamily = FontFamily(Font(resource = "font/flags.ttf"))

/** Типографика Material 3: стандартные размеры, шрифт — [onest]. */
val mostTypography: Typography = Typography().run {
    // `copy` changes only the family; size, line height, letter spacing and weight stay as
    // Material's defaults.
    fun TextStyle.inOnest() = copy(fontFamily = onest)
    // All fifteen text styles are listed. Any style left out here would keep the default font.
    copy(
        displayLarge = displayLarge.inOnest(), displayMedium = displayMedium.inOnest(),
        displaySmall = displaySmall.inOnest(), headlineLarge = headlineLarge.inOnest(),
        headlineMedium = headlineMedium.inOnest(), headlineSmall = headlineSmall.inOnest(),
        titleLarge = titleLarge.inOnest(), titleMedium = titleMedium.inOnest(),
        titleSmall = titleSmall.inOnest(), bodyLarge = bodyLarge.inOnest(),
        bodyMedium = bodyMedium.inOnest(), bodySmall = bodySmall.inOnest(),
        labelLarge = labelLarge.inOnest(), labelMedium = labelMedium.inOnest(),
        labelSmall = labelSmall.inOnest(),
    )
}
