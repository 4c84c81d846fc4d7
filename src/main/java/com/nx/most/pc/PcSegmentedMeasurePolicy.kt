package com.nx.most.pc

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** Раскладывает сегменты в ряд с зазором 2.dp. При ограниченной ширине делит её по натуральным
 *  ширинам детей: если места хватает — добавляет каждому поровну, иначе сжимает пропорционально;
 *  остаток от округления отдаётся последнему сегменту. */
internal object PcSegmentedMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val gap = 2.dp.roundToPx()
        // Without a height bound the row takes its tallest segment's height.
        val h = if (constraints.hasBoundedHeight) constraints.maxHeight
                else measurables.maxOfOrNull { it.maxIntrinsicHeight(Constraints.Infinity) } ?: 0
        val natural = measurables.map {
            it.maxIntrinsicWidth(h)
        }
        val widths: List<Int> = when {
            !constraints.hasBoundedWidth || measurables.isEmpty() -> natural
            else -> {
                // Width left for segments after the gaps between them. With maxWidth 100 and 3
                // segments, gap 2 gives 96. It never goes below 0.
                val total = (constraints.maxWidth - gap * (measurables.size - 1)).coerceAtLeast(0)
                // The floor of 1 prevents division by zero when every natural width is 0.
                val sum = natural.sum().coerceAtLeast(1)
                // Example with natural widths 20, 30, 10 and total 96: the spare 36 splits evenly,
                // giving 32, 42, 22.
                if (sum <= total) {
                    natural.map { it + (total - sum) / measurables.size }
                } else {
                    // Example with natural widths 50, 50, 50 and total 97: each becomes 32, and
                    // the remaining 1 goes to the last segment.
                    natural.map { it * total / sum }
                }.toMutableList().also { it[it.lastIndex] += total - it.sum() }
            }
        }
        val placeables = measurables.mapIndexed { i, m ->
            m.measure(Constraints.fixed(widths[i].coerceAtLeast(0), h))
        }
        val width = if (constraints.hasBoundedWidth) {
            constraints.maxWidth
        } else {
            placeables.sumOf {
                it.width
            } + gap * (placeables.size - 1).coerceAtLeast(0)
        }
        // The reported width is at least minWidth, but the segments are not stretched to fill it.
        return layout(width.coerceAtLeast(constraints.minWidth), h) {
            var x = 0
            placeables.forEach {
                it.place(x, 0)
                x += it.width + gap
            }
        }
    }
}
