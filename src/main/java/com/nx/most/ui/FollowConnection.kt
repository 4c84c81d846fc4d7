package com.nx.most.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

// A scroll with a positive vertical delta stops follow; nothing is consumed.
internal class FollowConnection(
    private val follow: MutableState<Boolean>
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only a positive y delta turns follow off; other directions never set it back to true.
        if (available.y > 0f) follow.value = false
        // Returning zero leaves the whole delta for the list to scroll.
        return Offset.Zero
    }
}
