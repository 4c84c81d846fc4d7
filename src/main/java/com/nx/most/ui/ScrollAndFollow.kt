package com.nx.most.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

// Прокручивает к последней строке и включает follow
internal suspend fun scrollAndFollow(listState: LazyListState, lastIndex: Int, follow: MutableState<Boolean>) {
    // Follow is set only after the suspending scroll has finished.
    listState.scrollToItem(lastIndex)
    follow.value = true
}
