package com.nx.most.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AltRoute
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.nx.most.CrashLog
import com.nx.most.data.AppSettings
import com.nx.most.util.plural

// Снекбар приложения: одна строка сообщения в цветах темы.
@Composable
fun MostSnackbar(message: String) {
    Snackbar(
        shape = MaterialTheme.shapes.large,
        containerColor = MaterialTheme.colorScheme.inverseSurface,
        contentColor = MaterialTheme.colorScheme.inverseOnSurface,
    ) { Text(message) }
}

/**
 * Отчёт о прошлом сбое. «Скопировать» — [onCopy], «Закрыть» — [onDismiss] (отчёт удаляется),
 * «Позже» и нажатие мимо — [onLater] (отчёт остаётся до следующего раза).
 */
@Composable
fun CrashDialog(report: CrashLog.Report, onCopy: () -> Unit, onDismiss: () -> Unit, onLater: () -> Unit) {
    AlertDialog(
        onDismissRequest = onLater,
        icon = { Icon(Icons.Rounded.BugReport, null) },
        title = { Text("Приложение аварийно завершилось") },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Отправьте отчёт разработчику — адреса и ключи серверов из него убираются при копировании.")
                Text(report.title, style = MaterialTheme.typography.titleSmall)
                Text(
                    report.text,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = { TextButton(onClick = onCopy) { Text("Скопировать") } },
        dismissButton = {
            Row {
                TextButton(onClick = onLater) { Text("Позже") }
                TextButton(onClick = onDismiss) { Text("Закрыть") }
            }
        },
    )
}

