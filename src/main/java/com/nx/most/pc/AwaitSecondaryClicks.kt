package com.nx.most.pc

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/** Ловит нажатия правой кнопкой: передаёт в [action] позицию первого указателя
 *  и поглощает все изменения события. */
internal suspend fun AwaitPointerEventScope.awaitSecondaryClicks(action: (Offset) -> Unit) {
    // This loop never returns. It ends only when the coroutine is cancelled.
    while (true) {
        val e = awaitPointerEvent()
        if (e.type == PointerEventType.Press && e.buttons.isSecondaryPressed) {
            action(e.changes.first().position)
            // Consuming the changes keeps other pointer handlers from reacting to the same right
            // press.
            e.changes.forEach {
                it.consume()
            }
        }
    }
}
