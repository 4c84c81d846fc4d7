package com.nx.most.pc

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

// Context menu of a log line with a "Copy" action. Dismissing the menu or
// picking the action clears `menuAt`.
@Composable
private fun LogLineMenu(menuAt: MutableState<Offset?>, onCopy: () -> Unit) {
    // Remembered without keys, so the same lambda instance is passed to PcMenu on every
    // recomposition; it captures only `menuAt`, which is a parameter that stays the same state
    // object.
    val close = remember { { menuAt.value = null } }
    PcMenu(open = true, onDismissRequest = close,
        offset = DpOffset(0.dp, 0.dp)) {
        // Clears `menuAt` before calling `onCopy`, so the menu closes even if the copy throws.
        PcMenuItem("Копировать строку", remember(onCopy) {
            { menuAt.value = null; onCopy() }
        }, Icons.Rounded.ContentCopy)
    }
}
