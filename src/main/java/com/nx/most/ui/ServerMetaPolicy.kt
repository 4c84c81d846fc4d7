package com.nx.most.ui

import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Раскладка строки сервера:
 *  - слот 0 слева, слот 1 получает ровно оставшуюся ширину, слот 2 (необязательный) справа;
 *  - если слоту 1 остаётся меньше 40 dp, слот 2 переносится на вторую строку с левого края.
 * Без ограничения по ширине под слот 1 отводится 160 dp.
 */
internal val ServerMetaPolicy = MeasurePolicy { measurables, constraints ->
    val loose = constraints.copy(minWidth = 0, minHeight = 0)
    val flag = measurables[0].measure(loose)
    val latency = measurables.getOrNull(2)?.measure(loose)
    val latencyW = latency?.width ?: 0
    // Without a width bound, slot 1 gets 160 dp beyond slots 0 and 2, so the result is always one
    // line.
    val w = if (constraints.hasBoundedWidth) constraints.maxWidth
            else flag.width + latencyW + 160.dp.roundToPx()
    // Example: width 300 px, slot 0 at 40 px, slot 2 at 60 px leaves 200 px for slot 1, which
    // keeps one line if that is at least 40 dp.
    val oneLine = w - flag.width - latencyW >= 40.dp.roundToPx()
    // When wrapped, slot 1 also takes the space slot 2 would have used. Zero is the floor so
    // fixedWidth never gets a negative value.
    val midW = (if (oneLine) w - flag.width - latencyW else w - flag.width)
        .coerceAtLeast(0)
    val mid = measurables[1].measure(
        Constraints.fixedWidth(midW).copy(maxHeight = loose.maxHeight)
    )
    // A wrapped slot 2 does not count toward the first row's height, since it sits below that row.
    val row = maxOf(flag.height, mid.height, if (oneLine) latency?.height ?: 0 else 0)
    val h = if (oneLine || latency == null) row else row + latency.height
    layout(w, h) {
        val cv = Alignment.CenterVertically
        flag.placeRelative(0, cv.align(flag.height, row))
        mid.placeRelative(flag.width, cv.align(mid.height, row))
        if (latency != null) {
            if (oneLine) latency.placeRelative(w - latency.width, cv.align(latency.height, row))
            else latency.placeRelative(0, row) // вторая строка, с левого края
        }
    }
}
