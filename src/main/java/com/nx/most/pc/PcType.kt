/*
 * Defines the desktop text styles as fixed TextStyle values, all on onest except mono. PcTheme
 * copies several of them into the Material typography slots, so changing a base here also changes
 * those slots.
 */
package com.nx.most.pc

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.nx.most.ui.theme.onest

/**
 * Десктопная типографика на шрифте [onest]: базовый текст 14sp,
 * метки 12sp, секции 13sp SemiBold; [mono] — моноширинный стиль.
 */
object PcType {
    /**
     * Base for bodyMedium and the bodyLarge and bodyMedium Material slots, so changing it shifts
     * all three.
     */
    val body = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = onest, lineHeight = 20.sp)
    /**
     * Derived by copy, so it follows body's size, family and line height and differs only in its
     * Medium weight.
     */
    val bodyMedium = body.copy(fontWeight = FontWeight.Medium)
    val small = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.Normal, fontFamily = onest, lineHeight = 17.sp)
    val caption = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = onest, lineHeight = 16.sp)
    val section = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = onest, lineHeight = 18.sp)
    /** Подписи переключателей верхней строки. */
    val label = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.Medium, fontFamily = onest, lineHeight = 16.sp)
    /**
     * Becomes labelLarge, the slot that Material buttons use for their text.
     */
    val button = TextStyle(fontSize = 13.5.sp, fontWeight = FontWeight.Medium, fontFamily = onest, lineHeight = 18.sp)
    /**
     * The larger styles take negative letter spacing that grows with size: −0.1sp at 16sp, −0.2sp
     * at 19–20sp and −0.3sp at 22sp.
     */
    val heading = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = onest, letterSpacing = (-0.1).sp, lineHeight = 22.sp)

    /** Крупные заголовки. */
    val title = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = onest, letterSpacing = (-0.3).sp, lineHeight = 28.sp)

    /** Крупный текст: 20sp SemiBold. */
    val big = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = onest, letterSpacing = (-0.2).sp, lineHeight = 26.sp)

    /** Статусные значения: 19sp SemiBold. */
    val status = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = onest, letterSpacing = (-0.2).sp, lineHeight = 24.sp)

    /** Моноширинный стиль. */
    val mono = TextStyle(fontSize = 12.sp, fontFamily = FontFamily.Monospace, lineHeight = 17.sp)
}
