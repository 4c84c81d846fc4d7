package com.nx.most.pc

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nx.most.AppLog
import com.nx.most.ui.latencyColor

private val LogText = PcType.mono.copy(fontSize = 12.sp, lineHeight = 17.sp)

@Composable
private fun LogLine(e: AppLog.Entry, time: String, onCopy: () -> Unit) {
    val pc = localPc.current
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    // Holds the secondary-click position; null means the context menu is closed. While it is set,
    // the row stays highlighted even after the pointer leaves.
    val menuAt = remember { mutableStateOf<Offset?>(null) }
    // Any severity not listed, such as normal info lines, uses the regular text color.
    val color = when (e.severity) {
        AppLog.Severity.ERROR -> pc.bad
        AppLog.Severity.WARNING -> pc.warn
        AppLog.Severity.DEBUG -> pc.muted
        else -> pc.text
    }
    val routes = RouteColors(
        pc.accent,
        latencyColor(0, pc.dark, pc.bad),
        pc.bad,
    )
    // The Box lets the menu anchor overlay the row instead of taking layout space.
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (hovered || menuAt.value != null) pc.hover else Color.Transparent)
                .hoverable(src)
                .onSecondaryClick { menuAt.value = it }
                .padding(horizontal = 16.dp, vertical = 2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(time, color = pc.faint, style = LogText)
            Spacer(Modifier.width(10.dp))
            // The styled text is rebuilt only when the entry or the route colors change, not on
            // every hover recomposition.
            val annotated = remember(e, routes) { annotate(e, pc.accent, routes) }
            // The weight gives the message all width left after the timestamp, so long lines wrap
            // under the message instead of under the time.
            Text(annotated, color = color, style = LogText, modifier = Modifier.weight(1f))
        }
        // Context menu anchored where the secondary click happened
        menuAt.value?.let { at ->
            MenuAnchor(at) {
                // Clearing the position both closes the menu and drops the row highlight.
                DropdownMenuItem(text = { Text("Copy") }, onClick = { onCopy(); menuAt.value = null },
                    leadingIcon = { Icon(Icons.Rounded.ContentCopy, contentDescription = null) })
            }
        }
    }
}
