package com.nx.most.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Когда список больше не прокручивается вперёд, включаем следование за хвостом
internal class FollowCollector(private val follow: MutableState<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Follow is only ever turned on here. False means the list is at its end.
        if (!value) follow.value = true
    }
}
