/*
 * Supplies the colour scheme and expressive motion for the app's Compose tree. MostTheme picks,
 * per accent, either the two hand-set teal schemes or one generated by accentScheme. accentScheme
 * builds every role from five tonal palettes, each of which calls lchColor with a tone from 0 to
 * 100, a palette chroma and the accent hue. lchColor turns each LCh triple into an sRGB Color,
 * lowering chroma until the colour fits the sRGB gamut. The pure-black option reaches only dark
 * schemes, through blackened; light schemes ignore it.
 */
package com.nx.most.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.nx.most.data.AccentColor
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * Hand-set light scheme, used only for the TEAL accent; every surfaceContainer step is set
 * explicitly for the surface helpers to read.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF006A60),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFF9EF2E4),
    onPrimaryContainer = Color(0xFF00201C),
    secondary = Color(0xFF4A635F),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFCCE8E2),
    onSecondaryContainer = Color(0xFF05201C),
    tertiary = Color(0xFF456179),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFCCE5FF),
    onTertiaryContainer = Color(0xFF001E31),
    error = Color(0xFFBA1A1A),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    background = Color(0xFFF4FBF8),
    onBackground = Color(0xFF161D1C),
    surface = Color(0xFFF4FBF8),
    surfaceDim = Color(0xFFD5DBD9),
    surfaceBright = Color(0xFFF4FBF8),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFEFF5F2),
    surfaceContainer = Color(0xFFE9EFEC),
    surfaceContainerHigh = Color(0xFFE3EAE7),
    surfaceContainerHighest = Color(0xFFDDE4E1),
    onSurface = Color(0xFF161D1C),
    surfaceVariant = Color(0xFFDAE5E1),
    onSurfaceVariant = Color(0xFF3F4947),
    inverseSurface = Color(0xFF2B3230),
    inverseOnSurface = Color(0xFFECF2EF),
    inversePrimary = Color(0xFF82D5C8),
    surfaceTint = Color(0xFF006A60),
    outline = Color(0xFF6F7977),
    outlineVariant = Color(0xFFBEC9C6),
)

/**
 * Dark counterpart for TEAL; when pureBlack is set it goes through blackened instead of being used
 * as is.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF82D5C8),
    onPrimary = Color(0xFF003731),
    primaryContainer = Color(0xFF005048),
    onPrimaryContainer = Color(0xFF9EF2E4),
    secondary = Color(0xFFB1CCC6),
    onSecondary = Color(0xFF1C3531),
    secondaryContainer = Color(0xFF334B47),
    onSecondaryContainer = Color(0xFFCCE8E2),
    tertiary = Color(0xFFADCAE5),
    onTertiary = Color(0xFF153349),
    tertiaryContainer = Color(0xFF2D4960),
    onTertiaryContainer = Color(0xFFCCE5FF),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    background = Color(0xFF0E1513),
    onBackground = Color(0xFFDDE4E1),
    surface = Color(0xFF0E1513),
    surfaceDim = Color(0xFF0E1513),
    surfaceBright = Color(0xFF343B39),
    surfaceContainerLowest = Color(0xFF090F0E),
    surfaceContainerLow = Color(0xFF161D1C),
    surfaceContainer = Color(0xFF1A2120),
    surfaceContainerHigh = Color(0xFF252B2A),
    surfaceContainerHighest = Color(0xFF303635),
    onSurface = Color(0xFFDDE4E1),
    surfaceVariant = Color(0xFF3F4947),
    onSurfaceVariant = Color(0xFFBEC9C6),
    inverseSurface = Color(0xFFDDE4E1),
    inverseOnSurface = Color(0xFF2B3230),
    inversePrimary = Color(0xFF006A60),
    surfaceTint = Color(0xFF82D5C8),
    outline = Color(0xFF899390),
    outlineVariant = Color(0xFF3F4947),
)

/** CIELAB LCh → linear sRGB → gamma-encoded sRGB colour. */
fun lchColor(tone: Double, chroma: Double, hue: Double): Color {
    // The hue in degrees becomes the angle of the (a, b) chroma vector, so cos and sin accept any
    // hue, including tertiary's hue + 60 past 360.
    val rad = Math.toRadians(hue)
    // Gamut-map by chroma reduction (tone + hue preserved): binary-search the
    // largest in-gamut chroma, then clamp.
    fun rgbFromLch(c: Double): DoubleArray? {
        // a and b are the Lab opponent axes: chroma 40 at hue 90 gives a ≈ 0 and b = 40.
        val a = c * cos(rad)
        val b = c * sin(rad)
        // Inverse Lab: f(Y) comes from lightness alone, and a and b offset it for X and Z; tone 50
        // gives fy = 66/116 ≈ 0.569.
        val fy = (tone + 16) / 116
        val fx = fy + a / 500
        val fz = fy - b / 200
        // Inverse of the Lab companding function: above the threshold the value is cubed (0.569 →
        // about 0.184), and below it the linear segment keeps dark tones continuous.
        fun inv(t: Double) = if (t * t * t > 0.008856) t * t * t else (t - 16.0 / 116.0) / 7.787
        // Scales by the D65 reference white, so tone 100 at zero chroma lands on that white point.
        val x = 0.95047 * inv(fx)
        val y = 1.0 * inv(fy)
        val z = 1.08883 * inv(fz)
        // Standard XYZ to linear sRGB matrix; any channel outside 0..1 means the colour is out of
        // gamut.
        val r = 3.2404542 * x - 1.5371385 * y - 0.4985314 * z
        val g = -0.9692660 * x + 1.8760108 * y + 0.0415560 * z
        val bl = 0.0556434 * x - 0.2040259 * y + 1.0572252 * z
        val rgb = doubleArrayOf(r, g, bl)
        // The 0.0005 tolerance lets rounding error pass, and gamma later clamps those small
        // overshoots; null tells the search below that the colour is out of gamut.
        return if (rgb.all { it in -0.0005..1.0005 }) rgb else null
    }
    // Falls back to a plain grey at this tone when even zero chroma is out of gamut.
    var lo = 0.0
    // The search keeps lo in gamut and hi out of gamut, which assumes the gamut edge is crossed
    // once along the chroma axis.
    var hi = chroma
    // Starting from the zero-chroma colour means a result exists even when no positive chroma
    // fits.
    var best = rgbFromLch(0.0) ?: doubleArrayOf(tone / 100, tone / 100, tone / 100)
    // Full chroma is tried first, so colours already in gamut skip the search.
    rgbFromLch(chroma)?.let {
        best = it
        lo = chroma // in-gamut even at full chroma — nothing to reduce
    }
    // Also false when chroma is 0, as in mono schemes, because lo then equals chroma.
    if (lo < chroma) {
        // Each pass halves the interval, so 18 passes shrink a chroma of 40 to about 40 / 262144 ≈
        // 0.00015; best always holds the colour at the current lo.
        repeat(18) {
            val mid = (lo + hi) / 2
            val rgb = rgbFromLch(mid)
            if (rgb != null) {
                best = rgb
                lo = mid
            } else {
                hi = mid
            }
        }
    }
    // sRGB transfer function applied per channel after clamping: linear 0.5 encodes to about
    // 0.735, and values at or below 0.0031308 use the linear segment.
    fun gamma(v: Double): Float {
        val c = v.coerceIn(0.0, 1.0)
        return ((if (c <= 0.0031308) 12.92 * c else 1.055 * c.pow(1.0 / 2.4) - 0.055).toFloat())
    }
    // The channels are gamma-encoded sRGB, and alpha defaults to opaque.
    return Color(gamma(best[0]), gamma(best[1]), gamma(best[2]))
}

// Tonal palette generators: `k` scales the chroma of every palette,
// 1.0 = full colour, 0.0 = monochrome.
private fun primary(k: Double, hue: Double, t: Int) = lchColor(t.toDouble(), 40.0 * k, hue)
/**
 * Lower chroma than primary gives a muted companion at the same hue.
 */
private fun secondary(k: Double, hue: Double, t: Int) = lchColor(t.toDouble(), 16.0 * k, hue)
/**
 * Offset 60 degrees from the accent; hue 300 becomes 360, which the trigonometry in lchColor
 * treats as 0.
 */
private fun tertiary(k: Double, hue: Double, t: Int) = lchColor(t.toDouble(), 28.0 * k, hue + 60)
/**
 * The neutral palettes carry only a trace of chroma, so surfaces stay near grey but tinted toward
 * the hue.
 */
private fun neutral(k: Double, hue: Double, t: Int) = lchColor(t.toDouble(), 4.0 * k, hue)
private fun neutralVariant(k: Double, hue: Double, t: Int) = lchColor(t.toDouble(), 8.0 * k, hue)

/** Light or dark scheme generated from tonal palettes at the given hue;
 *  [mono] strips all chroma. */
fun accentScheme(
    hue: Double, dark: Boolean, pureBlack: Boolean = false, mono: Boolean = false,
): ColorScheme {
    // k multiplies every palette chroma, so in mono each lchColor call yields a grey at its tone.
    val k = if (mono) 0.0 else 1.0
    // Primary tones for the light and dark schemes.
    val pl = if (mono) 20 else 40
    // Each tone is reused as the other scheme's inversePrimary; mono moves them to 20 and 90,
    // further from the surface tones, since mono colours differ only by tone.
    val pd = if (mono) 90 else 80
    // Light roles follow the tonal mapping: colours at 40, containers at 90, their on-colours at
    // 100 and 10, and surface containers stepping from 100 down to 90.
    return if (!dark) {
        // In mono, background and surface take tone 100 instead of 98 and so equal
        // surfaceContainerLowest.
        lightColorScheme(
            primary = primary(k, hue, pl),
            onPrimary = primary(k, hue, 100),
            primaryContainer = primary(k, hue, 90),
            onPrimaryContainer = primary(k, hue, 10),
            inversePrimary = primary(k, hue, pd),
            secondary = secondary(k, hue, 40),
            onSecondary = secondary(k, hue, 100),
            secondaryContainer = secondary(k, hue, 90),
            onSecondaryContainer = secondary(k, hue, 10),
            tertiary = tertiary(k, hue, 40),
            onTertiary = tertiary(k, hue, 100),
            tertiaryContainer = tertiary(k, hue, 90),
            onTertiaryContainer = tertiary(k, hue, 10),
            background = neutral(k, hue, if (mono) 100 else 98),
            onBackground = neutral(k, hue, 10),
            surface = neutral(k, hue, if (mono) 100 else 98),
            onSurface = neutral(k, hue, 10),
            surfaceVariant = neutralVariant(k, hue, 90),
            onSurfaceVariant = neutralVariant(k, hue, 30),
            surfaceTint = primary(k, hue, pl),
            inverseSurface = neutral(k, hue, 20),
            inverseOnSurface = neutral(k, hue, 95),
            outline = neutralVariant(k, hue, 50),
            outlineVariant = neutralVariant(k, hue, 80),
            surfaceBright = neutral(k, hue, 98),
            surfaceDim = neutral(k, hue, 87),
            surfaceContainerLowest = neutral(k, hue, 100),
            surfaceContainerLow = neutral(k, hue, 96),
            surfaceContainer = neutral(k, hue, 94),
            surfaceContainerHigh = neutral(k, hue, 92),
            surfaceContainerHighest = neutral(k, hue, 90),
        )
    } else {
        // Dark roles mirror the light mapping: colours mostly at 80, containers at 30, and surface
        // containers from tone 4 up to 22, so higher containers are lighter.
        val base = darkColorScheme(
            primary = primary(k, hue, pd),
            onPrimary = primary(k, hue, if (mono) 10 else 20),
            primaryContainer = primary(k, hue, 30),
            onPrimaryContainer = primary(k, hue, 90),
            inversePrimary = primary(k, hue, pl),
            secondary = secondary(k, hue, 80),
            onSecondary = secondary(k, hue, 20),
            secondaryContainer = secondary(k, hue, 30),
            onSecondaryContainer = secondary(k, hue, 90),
            tertiary = tertiary(k, hue, 80),
            onTertiary = tertiary(k, hue, 20),
            tertiaryContainer = tertiary(k, hue, 30),
            onTertiaryContainer = tertiary(k, hue, 90),
            background = neutral(k, hue, 6),
            onBackground = neutral(k, hue, 90),
            surface = neutral(k, hue, 6),
            onSurface = neutral(k, hue, 90),
            surfaceVariant = neutralVariant(k, hue, 30),
            onSurfaceVariant = neutralVariant(k, hue, 80),
            surfaceTint = primary(k, hue, pd),
            inverseSurface = neutral(k, hue, 90),
            inverseOnSurface = neutral(k, hue, 20),
            outline = neutralVariant(k, hue, 60),
            outlineVariant = neutralVariant(k, hue, 30),
            surfaceBright = neutral(k, hue, 24),
            surfaceDim = neutral(k, hue, 6),
            surfaceContainerLowest = neutral(k, hue, 4),
            surfaceContainerLow = neutral(k, hue, 10),
            surfaceContainer = neutral(k, hue, 12),
            surfaceContainerHigh = neutral(k, hue, 17),
            surfaceContainerHighest = neutral(k, hue, 22),
        )
        // This is the only branch that applies pureBlack.
        if (pureBlack) base.blackened() else base
    }
}

/** Pure-black dark scheme: background, surface, surfaceDim and the lowest
 *  container go to black, and the rest of the surfaceContainer ladder is
 *  rebuilt on near-black steps so the layers stay distinguishable. */
fun ColorScheme.blackened(): ColorScheme = copy(
    background = Color.Black,
    surface = Color.Black,
    surfaceDim = Color.Black,
    surfaceContainerLowest = Color.Black,
    surfaceContainerLow = Color(0xFF0B0B0C),
    surfaceContainer = Color(0xFF121214),
    surfaceContainerHigh = Color(0xFF1A1A1D),
    surfaceContainerHighest = Color(0xFF232327),
)

/**
 * The expressive theme and motion scheme are experimental Material 3 APIs and need this opt-in.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun MostTheme(
    dark: Boolean,
    dynamicColor: Boolean,
    accent: AccentColor? = AccentColor.MONO,
    pureBlack: Boolean = false,
    content: @Composable () -> Unit,
) {
    // A generated scheme costs about thirty lchColor calls, each with up to 20 gamut checks, so it
    // is rebuilt only when a key changes, not on every recomposition.
    val scheme = remember(dark, dynamicColor, accent, pureBlack) {
        // A null accent is treated like MONO.
        when (val a = accent ?: AccentColor.MONO) {
            // TEAL uses the fixed schemes above.
            AccentColor.TEAL -> if (dark) {
                // Same pure-black treatment that generated dark schemes get.
                if (pureBlack) DarkColors.blackened() else DarkColors
            } else {
                // pureBlack has no effect in light mode.
                LightColors
            }
            // Every other accent is generated; MONO is generated without chroma.
            else ->
                accentScheme(a.hue, dark, pureBlack, mono = a == AccentColor.MONO)
        }
    }
    // Content reads the chosen scheme through MaterialTheme, and expressive motion applies
    // whatever the accent.
    MaterialExpressiveTheme(
        colorScheme = scheme,
        motionScheme = MotionScheme.expressive(),
        typography = mostTypography,
        content = content,
    )
}
