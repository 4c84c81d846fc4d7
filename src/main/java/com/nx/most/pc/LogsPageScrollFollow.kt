package com.nx.most.pc

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

// К концу прыгаем мгновенно, затем снова следим за новыми строками.
private suspend fun LogsPageScrollFollow(listState: LazyListState,
                                         lastIndex: Int,
                                         follow: MutableState<Boolean>) {
    // Follow is set only after the jump, once the list is already at the end.
    listState.scrollToItem(lastIndex)
    follow.value = true
}
