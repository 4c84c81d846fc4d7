package com.nx.most.pc

import androidx.compose.runtime.State
import com.nx.most.AppLog
import com.nx.most.data.AppSettings
import com.nx.most.ui.MainViewModel
import com.nx.most.vpn.VpnState
import kotlinx.coroutines.CoroutineScope

/**
 * Same shape as the copy action: a no-argument callback that saves the shown entries together with
 * version, settings and VPN state.
 */
private fun LogsPageSave(scope: CoroutineScope, vm: MainViewModel,
                         shown: List<AppLog.Entry>, coreVersion: State<String?>,
                         settings: State<AppSettings>,
                         vpn: State<VpnState>): () -> Unit = {
    save(scope, vm, shown, coreVersion, settings, vpn)
}
