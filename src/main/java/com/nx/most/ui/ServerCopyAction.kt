/*
 * Callable that passes a server's link to vm.copy, or its raw outbound if the link is blank.
 */
package com.nx.most.ui

import com.nx.most.data.ServerProfile

internal class ServerCopyAction(private val row: RowContext, private val server: ServerProfile) : () -> Unit {
    override fun invoke() = row.vm.copy("Сервер", server.link.ifBlank { server.rawOutbound })
}
