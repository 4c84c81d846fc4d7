package com.nx.most.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

// Следит за возможностью прокрутки вперёд и включает follow у конца списка
internal suspend fun followScroll(listState: LazyListState, follow: MutableState<Boolean>) {
    // snapshotFlow emits only when canScrollForward changes, and collect suspends until the
    // coroutine is cancelled.
    snapshotFlow { listState.canScrollForward }.collect(FollowCollector(follow))
}
