package com.nx.most.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FloatingActionButtonMenu
import androidx.compose.material3.FloatingActionButtonMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ToggleFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp

// Меню «+»: пункт закрывает меню и запускает своё действие.
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun AddMenu(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onPasteClipboard: () -> Unit,
    onScanQr: () -> Unit,
    onAddSubscription: () -> Unit,
    onPasteLinks: () -> Unit,
) {
    FloatingActionButtonMenu(
        expanded = expanded,
        button = {
            ToggleFloatingActionButton(checked = expanded, onCheckedChange = onExpandedChange) {
                // «+» поворачивается в «×» вместе с раскрытием меню.
                Icon(Icons.Rounded.Add, if (expanded) "Закрыть меню" else "Добавить", Modifier.rotate(checkedProgress * 45f))
            }
        },
    ) {
        listOf(
            Triple(Icons.Rounded.ContentPaste, "Из буфера обмена", onPasteClipboard),
            Triple(Icons.Rounded.QrCodeScanner, "QR-код", onScanQr),
            Triple(Icons.Rounded.Link, "Подписка", onAddSubscription),
            Triple(Icons.Rounded.EditNote, "Вставить ссылки", onPasteLinks),
        ).forEach { (icon, text, action) ->
            FloatingActionButtonMenuItem(
                onClick = { onExpandedChange(false); action() },
                text = { Text(text) },
                icon = { Icon(icon, null) },
            )
        }
    }
}

// Новая подписка: ссылка обязательна, название — по желанию.
@Composable
fun AddSubscriptionDialog(onConfirm: (String, String) -> Unit, onDismiss: () -> Unit) {
    var url by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Rounded.Link, null) },
        title = { Text("Добавить подписку") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Ссылка") }, singleLine = true)
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Название") }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(url, name) }, enabled = url.isNotBlank()) { Text("Добавить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

// Ссылки серверов текстом, по одной на строку.
@Composable
fun PasteLinksDialog(onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Rounded.EditNote, null) },
        title = { Text("Вставить ссылки") },
        text = {
            OutlinedTextField(
                text, { text = it }, Modifier.fillMaxWidth().heightIn(min = 120.dp),
                placeholder = { Text("vless://…, vmess://…, ss://… — по одной на строку") },
            )
        },
        confirmButton = { TextButton(onClick = { onConfirm(text) }, enabled = text.isNotBlank()) { Text("Добавить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

@Composable
fun ConfirmDialog(title: String, text: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
