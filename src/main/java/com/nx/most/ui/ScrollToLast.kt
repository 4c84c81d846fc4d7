/*
 * Snaps the list to lastIndex only while follow is on and there are rows.
 */
package com.nx.most.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

// При включённом follow прокручивает к последней строке
internal suspend fun scrollToLast(
    rows: List<LogRow>,
    listState: LazyListState,
    lastIndex: Int,
    follow: MutableState<Boolean>,
) {
    if (follow.value && rows.isNotEmpty()) {
        // This is an instant jump, not an animated scroll.
        listState.scrollToItem(lastIndex)
    }
}
