/*
 * Builds the desktop theme layer on top of MostTheme. PcTheme reads the color scheme that
 * MostTheme provides and derives a PcColors palette from it with pcColors. It then provides that
 * palette through LocalPc, together with desktop shapes, typography and a scrollbar style. Because
 * pcColors looks only at the scheme, the dark, accent and pureBlack choices reach the palette only
 * through MostTheme. Code that reads LocalPc must run inside PcTheme.
 */
package com.nx.most.pc

import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nx.most.data.AccentColor
import com.nx.most.ui.theme.MostTheme
import com.nx.most.ui.theme.isDark

/**
 * The default factory runs only when no provider is present, so reading LocalPc.current outside
 * PcTheme throws IllegalStateException. Because the local is static, a new palette recomposes the
 * whole provided subtree instead of tracking individual readers.
 */
val LocalPc: ProvidableCompositionLocal<PcColors> = staticCompositionLocalOf {
    error("PcTheme не задан")
}

/**
 * Палитра десктопа из готовой [ColorScheme]: плотные роли выведены из
 * Material-ролей, цвета состояний заданы отдельно для тёмной и светлой темы.
 */
fun pcColors(s: ColorScheme): PcColors {
    // Both branches pass PcColors arguments by position in the same order, so a new field has to
    // be inserted at the same place in each branch.
    return if (s.isDark()) {
        // The highest container at 0.85 alpha is composited over surfaceContainer to give an
        // opaque color, each channel becoming 0.85 × highest + 0.15 × container.
        PcColors(
            true,
            s.surface,
            s.surface,
            s.surfaceContainer,
            s.surfaceContainerHighest.copy(alpha = 0.85f)
                .compositeOver(s.surfaceContainer),
            s.surfaceContainerHigh,
            s.onSurface.copy(alpha = 0.06f),
            s.onSurface.copy(alpha = 0.11f),
            s.onSurface.copy(alpha = 0.09f),
            s.surfaceContainerHigh,
            s.onSurface,
            s.onSurfaceVariant,
            s.outline,
            s.primary,
            s.onPrimary,
            Color(0xFF4ADE80),
            Color(0xFFFBBF24),
            Color(0xFFF87171),
            s.inverseSurface,
            s.inverseOnSurface,
        )
    } else {
        // The light branch passes the containers as they are, and its onSurface overlays use lower
        // alphas (0.05, 0.09, 0.075) than the dark ones (0.06, 0.11, 0.09).
        PcColors(
            false,
            s.surfaceContainerLow,
            s.surfaceContainerLow,
            s.surfaceContainerLowest,
            s.surfaceContainerHighest,
            s.surfaceContainerLowest,
            s.onSurface.copy(alpha = 0.05f),
            s.onSurface.copy(alpha = 0.09f),
            s.onSurface.copy(alpha = 0.075f),
            s.surfaceContainerHighest,
            s.onSurface,
            s.onSurfaceVariant,
            s.outline,
            s.primary,
            s.onPrimary,
            Color(0xFF15803D),
            Color(0xFFB45309),
            Color(0xFFDC2626),
            s.inverseSurface,
            s.inverseOnSurface,
        )
    }
}

/**
 * Maps the Material slots onto PcType bases so that stock Material components follow the desktop
 * scale. Each copy keeps the base's weight, family and letter spacing and changes only size and
 * line height; for example, headlineSmall is title's SemiBold with −0.3sp spacing at 19/26sp.
 * titleSmall overrides only the size, so it keeps section's 18sp line height.
 */
private val PcTypography = Typography(
    displayLarge = PcType.title.copy(fontSize = 34.sp, lineHeight = 40.sp),
    displayMedium = PcType.title.copy(fontSize = 30.sp, lineHeight = 36.sp),
    displaySmall = PcType.title.copy(fontSize = 26.sp, lineHeight = 32.sp),
    headlineLarge = PcType.title.copy(fontSize = 24.sp, lineHeight = 30.sp),
    headlineMedium = PcType.title,
    headlineSmall = PcType.title.copy(fontSize = 19.sp, lineHeight = 26.sp),
    titleLarge = PcType.heading.copy(fontSize = 18.sp, lineHeight = 24.sp),
    titleMedium = PcType.heading.copy(fontSize = 15.sp, lineHeight = 20.sp),
    titleSmall = PcType.section.copy(fontSize = 13.5.sp),
    bodyLarge = PcType.body,
    bodyMedium = PcType.body.copy(fontSize = 13.5.sp, lineHeight = 19.sp),
    bodySmall = PcType.small,
    labelLarge = PcType.button,
    labelMedium = PcType.caption,
    labelSmall = PcType.caption.copy(fontSize = 11.sp),
)

/**
 * extraSmall and small both resolve to 6dp, so components that use either slot get the same
 * corners.
 */
private val PcShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(10.dp),
    extraLarge = RoundedCornerShape(12.dp),
)

/**
 * Десктопная тема: поверх [MostTheme] задаёт формы, типографику
 * и палитру [PcColors] рабочего экрана.
 */
@Composable
fun PcTheme(
    dark: Boolean,
    accent: AccentColor,
    pureBlack: Boolean,
    content: @Composable () -> Unit,
) {
    // The second MostTheme argument is always false for the desktop theme.
    MostTheme(dark, false, accent, pureBlack) {
        // Read inside MostTheme's content, so this is whatever scheme that theme provides.
        val scheme = MaterialTheme.colorScheme
        // Keyed on the scheme, so the palette is rebuilt only when the scheme changes, not on
        // every recomposition.
        val pc = remember(scheme) { pcColors(scheme) }
        // The nested MaterialTheme keeps the same colors but replaces shapes and typography for
        // everything below it.
        MaterialTheme(
            colorScheme = scheme,
            shapes = PcShapes,
            typography = PcTypography,
        ) {
            // Полосы прокрутки десктопа: толщина 6dp, цвета от основного текста палитры PC.
            CompositionLocalProvider(
                LocalPc provides pc,
                LocalScrollbarStyle provides ScrollbarStyle(
                    minimalHeight = 32.dp,
                    thickness = 6.dp,
                    shape = RoundedCornerShape(3.dp),
                    hoverDurationMillis = 250,
                    unhoverColor = pc.text.copy(alpha = 0.16f),
                    hoverColor = pc.text.copy(alpha = 0.38f),
                ),
                content = content,
            )
        }
    }
}
