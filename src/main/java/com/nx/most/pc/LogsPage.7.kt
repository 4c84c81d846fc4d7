package com.nx.most.pc

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Содержимое карточки журнала: спиннер, пока записи не загружены, заглушка, если строк нет,
// иначе список с полосой прокрутки; кнопка возврата к новым записям, когда следование выключено.
@Composable
private fun ColumnScope.LogsCardContent(
    rows: List<LogRow>,
    followConnection: NestedScrollConnection,
    listState: LazyListState,
    ui: PcUi,
    scope: CoroutineScope,
    lastIndex: Int,
    entries: MutableState<List<AppLog.Entry>?>,
    follow: MutableState<Boolean>,
) {
    Box(Modifier.fillMaxSize()) {
        when (val current = entries.value) {
            null ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Spinner(28.dp)
                }
            else -> when {
                rows.isEmpty() ->
                    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        EmptyState(
                            Icons.AutoMirrored.Rounded.ReceiptLong,
                            if (current.isEmpty()) "Журнал пуст"
                            else "Нет подходящих записей",
                            if (current.isEmpty())
                                "Здесь появятся события приложения и сообщения ядра Xray: " +
                                    "подключения, ошибки, обновления подписок. Каждое соединение " +
                                    "(какой сайт, через VPN или напрямую) — на подробности «Подробно»."
                            else "Измените фильтр или строку поиска.",
                        )
                    }
                else -> {
                    // SimpleDateFormat is not thread-safe; remember keeps one instance per
                    // composition, so it is shared only by rows drawn on the UI thread. Locale.US
                    // keeps digits ASCII whatever the system locale is.
                    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }
                    val fullFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US) }

                    // followConnection sees the user's scroll gestures before the list does, which
                    // lets follow mode be switched off by a manual scroll.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().nestedScroll(followConnection),
                        state = listState,
                        contentPadding = PaddingValues(top = 4.dp, bottom = 10.dp),
                    ) {
                        // The note is item 0, so every row's list index is its position in rows
                        // plus one. Scroll targets such as lastIndex must count this extra item.
                        item(contentType = "note") {
                            LogsNote()
                        }
                        // Two content types let the list reuse day headers and log lines
                        // separately, since their layouts differ.
                        items(rows, contentType = { if (it is LogRow.Day) "day" else "line" }) { row ->
                            when (row) {
                                is LogRow.Day -> DayHeader(row, ui)
                                is LogRow.Line -> LogLine(
                                    row.entry,
                                    timeFormat,
                                    fullFormat,
                                    ui,
                                )
                            }
                        }
                    }
                    // The scrollbar shares listState with the list, so dragging it moves the same
                    // list.
                    VerticalScrollbar(
                        rememberScrollbarAdapter(listState),
                        Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(horizontal = 2.dp, vertical = 6.dp),
                    )
                }
            }
        }

        // The button is drawn outside the when, on top of whichever state is shown. It never
        // appears with the spinner, because rows are empty while entries is still null.
        if (!follow.value && rows.isNotEmpty()) {
            PcButton(
                text = "К новым записям",
                onClick = {
                    scope.launch {
                        // Follow is turned on before the animated scroll starts. If the scroll is
                        // cancelled by a new click or by leaving the page, following stays on
                        // anyway.
                        follow.value = true
                        listState.animateScrollToItem(lastIndex)
                    }
                },
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 22.dp, bottom = 16.dp),
                kind = ButtonKind.Primary,
                icon = Icons.Rounded.ArrowDownward,
            )
        }
    }
}
