package com.nx.most.pc

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nx.most.ui.dayTitle

@Composable
private fun PrivacyNote() {
    val pc = LocalPc.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // contentDescription is null because the lock is decorative. The text beside it carries
        // the whole message.
        Icon(
            Icons.Rounded.Lock,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 1.dp)
                .size(14.dp),
            tint = pc.faint,
        )
        Spacer(Modifier.width(6.dp))
        // This text describes how copying and saving behave. If that behaviour changes, update the
        // text to match.
        Text(
            "Журнал хранится только на этом компьютере. При копировании и сохранении " +
                "адреса и ключи серверов, ссылки подписок и IP скрываются, сайты — остаются. " +
                "Правый щелчок по строке — скопировать её.",
            color = pc.faint,
            style = PcType.caption,
        )
    }
}

/**
 * time is passed to dayTitle and is expected to be a Long timestamp.
 */
@Composable
private fun DayLabel(time: Long) {
    val pc = LocalPc.current
    // The label is drawn in accent colour and semibold so it stands apart from the faint caption
    // text it shares a style with.
    Text(
        text = dayTitle(time),
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
        color = pc.accent,
        style = PcType.caption.copy(fontWeight = FontWeight.SemiBold),
    )
}
