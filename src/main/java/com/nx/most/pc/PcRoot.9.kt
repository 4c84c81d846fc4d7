package com.nx.most.pc

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nx.most.data.displayName
import com.nx.most.vpn.VpnState

@Composable
private fun StatusCard(ui: PcUi, vpn: VpnState, onToggleVpn: () -> Unit) {
    val pc = MostTheme.pc
    val server = ui.server
    val time = ui.onlineTime
    PcCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(statusColor(vpn, pc), 9.dp)
            Spacer(Modifier.width(9.dp))
            // The weight gives the title the leftover row width, keeping the toggle at the right
            // edge.
            Text(
                statusTitle(vpn, true),
                modifier = Modifier.weight(1f),
                color = pc.text,
                style = PcType.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The toggle is disabled while stopping, and when there is no server to connect to.
            PcToggle(
                checked = vpn.active,
                onCheckedChange = { onToggleVpn() },
                enabled = vpn != VpnState.Stopping && (server != null || vpn.active),
            )
        }
        Spacer(Modifier.height(4.dp))
        // The 18.dp start inset equals the 9.dp dot plus the 9.dp spacer, so this line sits under
        // the title. A null server shows placeholder text.
        Text(
            server?.displayName ?: "Нет серверов",
            modifier = Modifier.padding(start = 18.dp),
            color = pc.muted,
            style = PcType.small,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        time?.let {
            // Tabular figures give every digit the same width, so a changing time keeps its width.
            // The line is left out when onlineTime is null.
            Text(
                "В сети $it",
                modifier = Modifier.padding(start = 18.dp, top = 1.dp),
                color = pc.faint,
                style = PcType.small.copy(fontFeatureSettings = "tnum"),
                maxLines = 1,
            )
        }
    }
}
