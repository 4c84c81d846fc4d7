package com.nx.most.pc

import com.nx.most.data.LogLevel
import com.nx.most.ui.MainViewModel

/**
 * Hands the view model's setter straight to the level picker.
 */
private fun LogsPageSetLogLevel(vm: MainViewModel): (LogLevel) -> Unit = vm::setLogLevel
