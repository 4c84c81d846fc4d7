package com.nx.most.pc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nx.most.ui.MainViewModel
import com.nx.most.ui.Tab
import com.nx.most.vpn.VpnState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** 桌面根：标题 + 左导航 + 内容的壳 + 全局 Toast / 配置导入弹框；监听托盘 openTab。 */
@Composable
fun PcRoot(ui: PcUi, onToggleVpn: () -> Unit) {
    val vm = ui.vm
    val c = LocalPc.current
    val toasts = remember { SnackbarHostState() }
    val vpn by vm.vpnState.collectAsState()
    val pendingImport by vm.pendingImport.collectAsState()
    val openTab by vm.openTab.collectAsState()

    LaunchedEffect(Unit) {
        // collectLatest cancels a message still being shown when the next one arrives.
        vm.messages.collectLatest { msg -> showMessage(toasts, msg) }
    }
    LaunchedEffect(openTab) {
        val t = openTab ?: return@LaunchedEffect
        // Every tab except SETTINGS opens the connect page.
        ui.page = if (t == Tab.SETTINGS) Page.SETTINGS else Page.CONNECT
        // Clearing the request lets the same tab be asked for again later; otherwise openTab would
        // keep its value and this effect would not rerun.
        vm.requestTab(null)
    }
    val isConnected = vpn is VpnState.Connected
    // 连接期间每秒采样一次流量
    LaunchedEffect(isConnected) {
        // History restarts on every connect and disconnect.
        ui.history.clear()
        // isConnected is fixed for this effect run, so the loop only ends when the effect is
        // cancelled after the state flips. It samples once per second.
        while (isConnected) { delay(1_000); ui.history.add(vm.traffic.value) }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(c.window)) {
        if (maxWidth < 540.dp) {
            // 极窄 fallback：只显示说明性空态。
            AppMark("窗口过窄，请横向拖宽，或使用系统托盘：左键切换连接、右键菜单进入设置。", Modifier.align(Alignment.Center))
        } else {
            Column(Modifier.fillMaxSize()) {
                AppTitleBar(ui, vpn, toasts, onToggleVpn)
                HDivider()
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    AppSidebar(ui)
                    VDivider()
                    Box(Modifier.weight(1f).fillMaxHeight().background(c.content)) {
                        AppContent(ui, onToggleVpn, vpn)
                    }
                }
            }
        }
    }

    // 始终置于最上：弹框与配置导入确认
    Modals(ui)
    pendingImport?.let { ImportDialog(it, vm::confirmImport, vm::cancelImport) }
}
