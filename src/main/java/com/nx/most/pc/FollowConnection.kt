/*
 * Switches the shared follow flag off whenever a nested scroll brings positive vertical delta,
 * while leaving the scroll itself untouched.
 */
package com.nx.most.pc

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

// 跟随连接：向上浏览滚动时自动退出跟随（捕获 follow）
internal class FollowConnection(private val follow: MutableState<Boolean>) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only positive y clears the flag; zero or negative deltas never set it back to true.
        if (available.y > 0f) follow.value = false
        // Consuming nothing lets the child still scroll by the full available delta.
        return Offset.Zero
    }
}
