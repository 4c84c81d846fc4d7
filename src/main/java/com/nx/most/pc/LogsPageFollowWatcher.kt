package com.nx.most.pc

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

// Дошёл до низа — снова следим за новыми строками.
private suspend fun LogsPageFollowWatcher(listState: LazyListState,
                                          follow: MutableState<Boolean>) {
    // Fires whenever the list can no longer scroll forward, including when every row fits on
    // screen.
    snapshotFlow { listState.canScrollForward }.collect { forward ->
        if (!forward) follow.value = true
    }
}
