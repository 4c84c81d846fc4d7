/*
 * Wraps MainViewModel.setLogLevel as a function value that takes a LogLevel.
 */
package com.nx.most.ui

import com.nx.most.data.LogLevel

internal class SetLogLevelReference(private val receiver: MainViewModel) :
    (LogLevel) -> Unit {
    override fun invoke(level: LogLevel) = receiver.setLogLevel(level)
}
