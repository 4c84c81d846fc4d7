/*
 * Renders one server as a row of a grouped segmented list. Tapping selects the server, the star
 * toggles favorite, and a long press opens a menu to test, copy or delete. All shared data is read
 * from `RowContext`: the selected and connected ids, favorites, latencies and servers under test.
 * Every action is an object built from `row` and `server` and then invoked. The only local state
 * is the flag that opens the menu. `LatencyTester.Unavailable` is the latency value reserved for a
 * server that was tested and did not answer.
 */
package com.nx.most.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nx.most.data.ServerProfile
import com.nx.most.data.displayName
import com.nx.most.data.transportSummary

/** Результаты проверки задержки. */
object LatencyTester {
    /** Сервер проверен и не ответил. */
    const val Unavailable = -1
}

// Строка сервера в группе: нажатие выбирает сервер, долгое нажатие открывает меню действий.
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun ServerCard(server: ServerProfile, row: RowContext, index: Int, count: Int, modifier: Modifier = Modifier) {
    // Local UI state that lives only while this card is composed. Each menu item resets it before
    // running its action, so the menu closes first.
    var menu by remember { mutableStateOf(false) }
    // `selected` drives both the list highlight and the avatar style.
    val selected = server.id == row.selectedId
    val favorite = server.id in row.favoriteIds
    // Действия держат одну ссылку на row, так что строка получает стабильные колбэки.
    val onSelect = remember(row, server) { ServerSelectAction(row, server) }
    // Keyed on `row` and `server`, so the same action instance is kept across recompositions until
    // either object is replaced.
    val onFavorite = remember(row, server) { ServerToggleFavoriteAction(row, server) }
    // The Box gives DropdownMenu an anchor, so the menu opens at this card and not at the list.
    Box(modifier) {
        // `index` and `count` only pass through to `groupShapes` for this row's shape in its
        // group. The supporting line joins "Подключён" (when connected) with the description, or
        // the transport summary if the description is blank. For example, an empty description
        // with summary "ws · tls" on the connected server gives "Подключён · ws · tls". When both
        // are blank and the server is not connected, the text is empty. Latency is null for a
        // server with no result yet.
        SegmentedListItem(
            selected = selected,
            onClick = onSelect,
            shapes = groupShapes(index, count),
            modifier = Modifier.padding(vertical = 1.dp),
            onLongClick = { menu = true },
            onLongClickLabel = "Действия",
            colors = cardListColors(),
            leadingContent = { ServerAvatar(server, selected) },
            trailingContent = {
                IconButton(onClick = onFavorite) {
                    // The icon and its content description both switch on `favorite`, so a screen
                    // reader announces what the tap will do.
                    Icon(
                        if (favorite) Icons.Rounded.Star else Icons.Rounded.StarBorder,
                        if (favorite) "Убрать из избранного" else "В избранное",
                    )
                }
            },
            supportingContent = {
                // Значок протокола, описание и задержка; задержка переносится вниз на узкой строке.
                Layout(content = {
                    ProtocolBadge(server)
                    Text(
                        listOfNotNull(
                            "Подключён".takeIf { server.id == row.connectedId },
                            server.description.ifBlank { server.transportSummary }.ifBlank { null },
                        ).joinToString(" · "),
                        modifier = Modifier.padding(horizontal = 6.dp),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    LatencyBadge(row.latencies[server.id], server.id in row.testing, compact = true)
                }, measurePolicy = ServerMetaPolicy)
            },
        ) {
            // The name is kept to one line and ends with an ellipsis, so long names never change
            // the row height.
            Text(server.displayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Test, copy and delete actions are built at click time, not remembered, because they run
        // only once per tap.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Starts a latency test. Progress shows through `row.testing` and the result through
            // `row.latencies`.
            DropdownMenuItem(
                text = { Text("Проверить") },
                leadingIcon = { Icon(Icons.Rounded.Wifi, null) },
                onClick = { menu = false; ServerTestAction(row, server)() },
            )
            DropdownMenuItem(
                text = { Text("Скопировать ссылку") },
                leadingIcon = { Icon(Icons.Rounded.ContentCopy, null) },
                onClick = { menu = false; ServerCopyAction(row, server)() },
            )
            // The menu runs the delete action directly, with no confirmation step of its own.
            DropdownMenuItem(
                text = { Text("Удалить") },
                leadingIcon = { Icon(Icons.Rounded.Delete, null) },
                onClick = { menu = false; ServerDeleteAction(row, server)() },
            )
        }
    }
}
