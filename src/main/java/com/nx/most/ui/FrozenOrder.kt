package com.nx.most.ui

import com.nx.most.data.ServerProfile

/**
 * Замороженный порядок серверов: для серверов из [ids] берётся сохранённая задержка,
 * для остальных — текущая. Неизвестная или отрицательная задержка уходит в конец.
 */
internal data class FrozenOrder(
    val ids: Set<String>,
    val latencies: Map<String, Int>,
) {
    /**
     * A pinned id with no saved latency sorts last, even if a current latency exists.
     */
    fun sortKey(s: ServerProfile, current: Map<String, Int>): Int {
        val pinned = if (s.id in ids) latencies[s.id] else current[s.id]
        // Int.MAX_VALUE puts unknown and negative latencies after every real value.
        return if (pinned != null && pinned >= 0) pinned else Int.MAX_VALUE
    }
}
