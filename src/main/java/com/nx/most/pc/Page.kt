/*
 * Fixed list of navigation pages, each pairing a Russian title, a rounded Material icon and a
 * shortcut label kept as plain text.
 */
package com.nx.most.pc

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.CloudSync
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each ordinal and the entries order, and each shortcut digit is ordinal
 * plus one: LOGS has ordinal 3 and Ctrl+4.
 */
enum class Page(val title: String, val icon: ImageVector, val shortcut: String) {
  CONNECT("Подключение", Icons.Rounded.PowerSettingsNew, "Ctrl+1"),
  SUBSCRIPTIONS("Подписки", Icons.Rounded.CloudSync, "Ctrl+2"),
  SETTINGS("Настройки", Icons.Rounded.Settings, "Ctrl+3"),
  LOGS("Журнал", Icons.AutoMirrored.Rounded.ReceiptLong, "Ctrl+4"),
}
