/*
 * Callable that asks the view model to test a one-element list holding this server's id.
 */
package com.nx.most.ui

import com.nx.most.data.ServerProfile

internal class ServerTestAction(private val row: RowContext, private val server: ServerProfile) : () -> Unit {
    override fun invoke() = row.vm.test(listOf(server.id))
}
