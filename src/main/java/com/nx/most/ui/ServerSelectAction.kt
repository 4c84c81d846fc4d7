/*
 * Callable that asks the row's view model to select one server by its id.
 */
package com.nx.most.ui

import com.nx.most.data.ServerProfile

internal class ServerSelectAction(private val row: RowContext, private val server: ServerProfile) : () -> Unit {
    override fun invoke() = row.vm.select(server.id)
}
