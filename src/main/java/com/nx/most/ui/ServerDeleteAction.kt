/*
 * Callable that asks the row's view model to delete one server by its id.
 */
package com.nx.most.ui

import com.nx.most.data.ServerProfile

internal class ServerDeleteAction(private val row: RowContext, private val server: ServerProfile) : () -> Unit {
    override fun invoke() = row.vm.delete(server.id)
}
