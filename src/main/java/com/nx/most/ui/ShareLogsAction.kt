/*
 * Wraps shareLogs in a click callback that passes every argument through unchanged.
 */
package com.nx.most.ui

import androidx.compose.runtime.State
import com.nx.most.data.AppSettings
import com.nx.most.vpn.VpnState
import com.nx.most.AppLog
import kotlinx.coroutines.CoroutineScope

/**
 * The shown list is fixed when the callback is built, while the State holders are passed as
 * holders.
 */
internal fun shareLogsAction(
    vm: MainViewModel,
    shown: List<AppLog.Entry>,
    coreVersion: State<String>,
    settings: State<AppSettings>,
    vpn: State<VpnState>,
    scope: CoroutineScope,
): () -> Unit = { shareLogs(scope, vm, shown, coreVersion, settings, vpn) }
