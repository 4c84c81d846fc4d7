package com.nx.most.pc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

@Composable
private fun Toast(text: String) {
    val c = LocalPc.current
    // Order matters: shadow comes before clip so it isn't cut off, clip before background so the
    // fill is rounded, and padding last stays inside the fill.
    Box(
        modifier = Modifier
            .widthIn(max = 560.dp)
            .shadow(14.dp, RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp))
            .background(c.inverse)
            .padding(horizontal = 18.dp, vertical = 11.dp),
    ) { Text(text, color = c.onInverse, style = PcType.body) }
}
