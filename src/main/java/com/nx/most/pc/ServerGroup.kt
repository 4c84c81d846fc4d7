package com.nx.most.pc

import com.nx.most.data.ServerProfile
import com.nx.most.data.Subscription

/** Группа профилей серверов с заголовком и подпиской, если она есть. */
internal class ServerGroup(
    val key: String,
    val title: String,
    val sub: Subscription?,
    val items: List<ServerProfile>,
    val total: Int,
)
