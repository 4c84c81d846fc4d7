package com.nx.most.pc

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/**
 * Follows new rows only while follow is set; an empty list has no valid last index.
 */
@Composable
private fun LogsPageScrollToEnd(rows: List<LogRow>,
                                listState: LazyListState,
                                lastIndex: Int,
                                follow: MutableState<Boolean>) {
    // Keyed on the list, so it reruns on each new rows instance.
    LaunchedEffect(rows) {
        if (follow.value && rows.isNotEmpty()) {
            listState.scrollToItem(lastIndex)
        }
    }
}
