package com.nx.most.pc

import android.text.format.DateUtils
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DataUsage
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nx.most.data.Subscription
import com.nx.most.util.formatAgo
import com.nx.most.util.formatBytes
import com.nx.most.util.normalizeUrl
import com.nx.most.util.plural
import com.nx.most.util.serversCount
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Страница подписок: трафик, срок, объявления и ошибки; добавление, обновление, удаление, QR. */
@Composable
fun SubscriptionsPage(ui: PcUi) {
    val vm = ui.vm
    val subs by vm.subscriptions.collectAsState()
    val servers by vm.servers.collectAsState()
    val refreshing by vm.refreshing.collectAsState()
    val counts = remember(servers) { servers.groupingBy { it.subscriptionId }.eachCount() }
    Column(Modifier.fillMaxSize().padding(start = 28.dp, top = 20.dp, end = 20.dp, bottom = 20.dp)) {
        PageHeader(
            "Подписки",
            if (subs.isEmpty()) "Списки серверов от провайдера"
            else plural(subs.size, "подписка", "подписки", "подписок") + " · " +
                servers.count { it.subscriptionId != null }.serversCount(),
            actions = {
                PcButton("Обновить все", vm::refreshAll, icon = Icons.Rounded.Refresh,
                    enabled = subs.isNotEmpty() && !refreshing)
                PcButton("Добавить", { ui.modal = Modal.AddSubscription }, kind = ButtonKind.Primary, icon = Icons.Rounded.Add)
            },
        )
        Spacer(Modifier.height(14.dp))
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (subs.isEmpty()) {
                EmptyState(
                    Icons.Rounded.CloudSync,
                    "Подписок нет",
                    "Подписка — ссылка от провайдера (https://…), по которой приходит и обновляется " +
                        "список серверов. Добавьте её кнопкой «Добавить» или вставьте (Ctrl+V).",
                    Modifier.align(Alignment.Center),
                    action = { PcButton("Добавить подписку", { ui.modal = Modal.AddSubscription }, kind = ButtonKind.Primary) },
                )
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = ui.subscriptionsList,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(end = 12.dp),
                ) {
                    items(subs, key = { it.id }) { sub -> SubscriptionItem(sub, counts[sub.id] ?: 0, refreshing, ui) }
                }
                VerticalScrollbar(
                    rememberScrollbarAdapter(ui.subscriptionsList),
                    Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                )
            }
        }
    }
}

/** Сведения о подписке: трафик, срок действия и время обновления. */
internal fun subFacts(sub: Subscription, now: Long): List<SubFact> = buildList {
    val total = sub.total
    // Missing upload or download counts as zero; a null or non-positive total is unlimited.
    val used = (sub.upload ?: 0L) + (sub.download ?: 0L)
    val finite = total != null && total > 0
    if (sub.upload != null || sub.download != null || finite) {
        add(SubFact(
            Icons.Rounded.DataUsage,
            formatBytes(used) + " / " + if (finite) formatBytes(total!!) else "∞",
            warning = finite && used >= total!! * 0.9,
            usage = true,
        ))
    }
    // expire — секунды, now — миллисекунды.
    sub.expire?.let { expire ->
        val left = expire * 1000 - now
        // Неполный день считается целым.
        val days = ((left + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS).toInt()
        val date = SimpleDateFormat("d MMM yyyy", Locale.forLanguageTag("ru")).format(Date(expire * 1000))
        add(SubFact(
            Icons.Rounded.Event,
            if (left <= 0) "Истекла $date" else "Ещё " + plural(days, "день", "дня", "дней") + " · до $date",
            warning = left <= 0 || days <= 3,
        ))
    }
    add(SubFact(
        Icons.Rounded.Schedule,
        if (sub.updatedAt > 0) "Обновлена " + formatAgo(now - sub.updatedAt) else "Ещё не обновлялась",
        warning = false,
    ))
}

@Composable
private fun SubscriptionItem(sub: Subscription, count: Int, refreshing: Boolean, ui: PcUi) {
    val pc = LocalPc.current
    val vm = ui.vm
    val uri = LocalUriHandler.current
    val support = remember(sub.supportUrl) { normalizeUrl(sub.supportUrl) }
    val web = remember(sub.webPageUrl) { normalizeUrl(sub.webPageUrl) }
    PcCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(sub.name, color = pc.text, style = PcType.heading, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(count.serversCount() + " · " + sub.url, color = pc.muted, style = PcType.small,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(12.dp))
            PcButton("Обновить", { vm.refreshOne(sub.id) }, icon = Icons.Rounded.Refresh, enabled = !refreshing)
            PcIconButton(Icons.Rounded.QrCode2, "QR-код подписки", { ui.modal = Modal.SubscriptionQr(sub.id) })
            PcIconButton(Icons.Rounded.ContentCopy, "Скопировать ссылку", { ui.copy(sub.url, "Ссылка на подписку скопирована") })
            PcIconButton(Icons.Rounded.Delete, "Удалить подписку", {
                ui.confirm("Удалить подписку?", "«${sub.name}» и её серверы (${count.serversCount()}) будут удалены.", "Удалить") {
                    vm.deleteSubscription(sub.id)
                }
            })
        }
        Spacer(Modifier.height(10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (f in subFacts(sub, System.currentTimeMillis())) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(f.icon, null, Modifier.size(15.dp), tint = if (f.warning) pc.warn else pc.muted)
                    Spacer(Modifier.width(5.dp))
                    Text(f.text, color = if (f.warning) pc.warn else pc.text,
                        style = if (f.usage) PcType.small.copy(fontFeatureSettings = "tnum") else PcType.small)
                }
            }
            if (support != null) PcChip("Поддержка", false, { uri.openUri(support) }, Icons.Rounded.SupportAgent)
            if (web != null) PcChip("Сайт", false, { uri.openUri(web) }, Icons.AutoMirrored.Rounded.OpenInNew)
        }
        sub.announce?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(pc.field).padding(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(Icons.Rounded.Campaign, null, Modifier.size(16.dp), tint = pc.accent)
                Spacer(Modifier.width(8.dp))
                Text(it.trim(), color = pc.text, style = PcType.small)
            }
        }
        sub.lastError?.let {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top) {
                Icon(Icons.Rounded.ErrorOutline, null, Modifier.size(16.dp), tint = pc.bad)
                Spacer(Modifier.width(6.dp))
                Text(it, color = pc.bad, style = PcType.small)
            }
        }
    }
}
