package com.nx.most.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/**
 * Draws the [base] icon and, when [dot] is set, overlays a dot of that colour in the
 * bottom-right corner.
 */
internal class TrayIcon(
    private val base: Painter,
    private val dot: Color?,
) : Painter() {
    override val intrinsicSize: Size get() = base.intrinsicSize

    override fun DrawScope.onDraw() {
        with(base) { draw(size) }
        val color = dot ?: return
        // With a 32-pixel icon, r is about 6.7 and the white ring adds about 2.2, so the ring
        // reaches just inside the bottom-right edge.
        val r = size.minDimension * 0.21f
        // Pushes the centre 1.05 r in from each edge, which clips the ring slightly at the corner.
        val center = Offset(size.width - r * 1.05f, size.height - r * 1.05f)
        // White ring behind the dot so it stands out from the icon.
        drawCircle(Color.White, radius = r + size.minDimension * 0.07f, center = center)
        drawCircle(color, radius = r, center = center)
    }
}
