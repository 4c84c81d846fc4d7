package com.nx.most.ui

import com.nx.most.data.ServerProfile

/** Группировка серверов: добавленные вручную и по подпискам. */
internal class Groups(
    val manual: List<ServerProfile>,
    val bySub: Map<String, List<ServerProfile>>,
    /** Общий порядок серверов. */
    val ordered: List<ServerProfile>,
    /** Избранные серверы. */
    val favorites: List<ServerProfile>,
)
