package com.nx.most.pc

import androidx.compose.runtime.State
import com.nx.most.AppLog
import com.nx.most.data.AppSettings
import com.nx.most.ui.MainViewModel
import com.nx.most.vpn.VpnState
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps copyAll in a lambda so the button gets a no-argument callback that still sees the shown
 * entries and the current state values.
 */
private fun LogsPageCopyAll(scope: CoroutineScope, ui: PcUi,
                            shown: List<AppLog.Entry>, vm: MainViewModel,
                            coreVersion: State<String?>, settings: State<AppSettings>,
                            vpn: State<VpnState>): () -> Unit = {
    copyAll(scope, ui, shown, vm, coreVersion, settings, vpn)
}
