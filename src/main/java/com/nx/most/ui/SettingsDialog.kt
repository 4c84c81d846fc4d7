/*
 * Names the settings dialogs and draws the routing dialog for the active provider profile.
 * RoutingDialog reads everything from RoutingInfo and AppSettings and keeps no state of its own.
 * Inside one scrollable column it shows, in order, where the profile came from, an optional
 * warning about missing geodatabases, each applied rule, the fallback route and the torrent note.
 */
package com.nx.most.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Rule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nx.most.data.AppSettings

/**
 * Seven constants that name settings dialogs; adding one means every exhaustive when over this
 * enum needs a new branch.
 */
enum class SettingsDialog {
    DNS,
    THEME,
    CRASH,
    ROUTING,
    LOG_LEVEL,
    SUB_CLIENT,
    LICENSES
}

/**
 * Правила действующего профиля провайдера: что куда идёт. Кнопка «Удалить» есть,
 * только когда передан [onRemove].
 */
@Composable
fun RoutingDialog(
    info: MainViewModel.RoutingInfo,
    settings: AppSettings,
    onRemove: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // With no active profile the function returns before AlertDialog, so nothing is drawn and this
    // dialog never calls onDismiss.
    val active = info.active ?: return
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Закрыть") } },
        dismissButton = onRemove?.let { remove -> { TextButton(remove) { Text("Удалить") } } },
        icon = { Icon(Icons.AutoMirrored.Rounded.Rule, contentDescription = null) },
        title = { Text("Профиль «${active.profile.name}»") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A null subscription makes the line read as added by link instead of naming a
                // subscription.
                Text(
                    active.subscription?.let { "Из подписки «${it.name}»" } ?: "Добавлен ссылкой",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Any non-empty missing collection shows this warning; it does not work out which
                // rules are affected.
                if (info.missing.isNotEmpty()) {
                    Text(
                        "Геобазы провайдера не скачаны — часть правил не работает",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // A null applied value or a null rule list becomes empty through orEmpty, so no
                // rule rows appear but the lines around them still show.
                for (rule in info.applied?.rules.orEmpty()) {
                    Column {
                        // Only the first character is uppercased, so the rest of actionTitle's
                        // text stays as returned.
                        Text(
                            actionTitle(rule.action).replaceFirstChar { it.uppercase() },
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            ruleValues(rule),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The profile's globalProxy flag picks the fallback line; for example, false shows
                // the direct wording.
                Text(
                    if (active.profile.globalProxy) "Остальное — через VPN" else "Остальное — напрямую",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Торренты идут напрямую при любом профиле.
                if (settings.torrentDirect) {
                    // Depends only on the setting, so it appears after the fallback line whatever
                    // globalProxy is.
                    Text(
                        "Торренты — напрямую, это задано в настройках",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
