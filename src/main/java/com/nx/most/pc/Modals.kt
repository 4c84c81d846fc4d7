/*
 * Shows whichever dialog PcUi.modal names, plus the confirmation for links passed in from outside,
 * all in one card style built by PcDialog. Modals switches on the modal value and hands every
 * branch a close lambda that sets it to null. Dialogs whose subject (a server, a subscription,
 * routing rules, a crash report) can vanish from the view model's flows close themselves from a
 * LaunchedEffect instead. Input dialogs keep what the user types in remembered local state and
 * pass it to the view model only when the main button is pressed.
 */
package com.nx.most.pc

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Screenshot
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.nx.most.data.displayName
import com.nx.most.data.protocolLabel
import com.nx.most.desktop.DesktopApp
import com.nx.most.desktop.DesktopStore
import com.nx.most.ui.AdminRestartDialog
import com.nx.most.ui.CrashDialog
import com.nx.most.ui.LicenseTextDialog
import com.nx.most.ui.LicensesDialog
import com.nx.most.ui.MainViewModel
import com.nx.most.ui.OpenSourceComponent
import com.nx.most.ui.PortsDialog
import com.nx.most.ui.RoutingDialog
import com.nx.most.vpn.VpnController

/** Открытый [PcUi.modal]; любое закрытие сбрасывает его в null. */
@Composable
fun Modals(ui: PcUi) {
    val vm = ui.vm
    // One close lambda shared by every branch; setting modal to null removes the dialog on the
    // next recomposition.
    val close = { ui.modal = null }
    when (val m = ui.modal) {
        null -> {}
        Modal.AddSubscription -> AddSubscriptionModal(vm, close)
        is Modal.PasteLinks -> PasteLinksModal(ui, m.initial, close)
        is Modal.Confirm -> PcDialog(m.title, close, buttons = {
            PcButton("Отмена", close, kind = ButtonKind.Ghost)
            // The modal is closed first, so an action that opens another modal is not undone.
            PcButton(m.confirm, { close(); m.onConfirm() }, kind = if (m.danger) ButtonKind.Danger else ButtonKind.Primary)
        }) { Text(m.text, color = LocalPc.current.muted, style = PcType.body) }
        is Modal.ServerInfo -> ServerInfoModal(ui, m.id, close)
        is Modal.SubscriptionQr -> SubscriptionQrModal(ui, m.id, close)
        // Saving writes both ports to DesktopStore before VpnController.restart is called, then
        // closes the dialog and shows a short message.
        Modal.Ports -> {
            val desktop by DesktopStore.settings.collectAsState()
            // The dialog starts from the saved ports, not the running ones.
            PortsDialog(
                socks = desktop.socksPort,
                http = desktop.httpPort,
                onSave = { socks, http ->
                    DesktopStore.update { it.copy(socksPort = socks, httpPort = http) }
                    VpnController.restart(DesktopApp.context)
                    close()
                    vm.message("Порты сохранены")
                },
                onDismiss = close,
            )
        }
        // Collected here and not in RoutingDialog, so the branch can see when the active rules are
        // gone.
        Modal.Routing -> {
            val routing by vm.routingInfo.collectAsState()
            val settings by vm.settings.collectAsState()
            val active = routing.active
            // Rules can disappear while the dialog is open; it is closed from an effect.
            if (active == null) {
                // Closing is done from an effect after composition rather than by changing state
                // during composition.
                LaunchedEffect(Unit) { close() }
            } else {
                // Удалять можно только правила, вставленные вручную (без подписки).
                RoutingDialog(
                    info = routing,
                    settings = settings,
                    onRemove = if (active.subscription == null) ({ vm.removeImportedRouting(); close() }) else null,
                    onDismiss = close,
                )
            }
        }
        Modal.Crash -> {
            val crash by vm.crashReport.collectAsState()
            // A local copy of the delegated value is needed so the null check below narrows its
            // type.
            val report = crash
            if (report == null) {
                LaunchedEffect(Unit) { close() }
            } else {
                // Dismiss clears the stored report through the view model; "later" only closes, so
                // the report stays and the dialog can be shown again.
                CrashDialog(
                    report = report,
                    // Копия идёт через ту же чистку, что и журнал: без адресов, ключей и ссылок.
                    onCopy = { ui.copy(vm.logRedactor().apply(report.text), "Отчёт о сбое скопирован"); close() },
                    onDismiss = { vm.clearCrashReport(); close() },
                    onLater = close,
                )
            }
        }
        Modal.Licenses -> {
            // Remembered inside this branch, so it is dropped when the modal closes and the next
            // opening starts at the list.
            var open by remember { mutableStateOf<OpenSourceComponent?>(null) }
            // Текст лицензии открывается поверх списка, «Назад» возвращает к списку.
            val component = open
            if (component != null) LicenseTextDialog(component) { open = null } else LicensesDialog({ open = it }, close)
        }
        Modal.AdminRestart -> AdminRestartDialog(close)
    }
}

/** Подтверждение импорта, пришедшего извне: что добавится или изменится, и предупреждение. */
@Composable
fun ImportDialog(pending: MainViewModel.PendingImport, onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Shows the pending import from the view model; confirm and cancel are passed in, so this
    // dialog changes nothing itself.
    val pc = LocalPc.current
    // Closing the dialog any other way counts as cancelling, not confirming.
    PcDialog(pending.title, onCancel, buttons = {
        PcButton("Отмена", onCancel, kind = ButtonKind.Ghost)
        PcButton(pending.confirm, onConfirm, kind = ButtonKind.Primary)
    }) {
        // At most 360 dp tall; a long list of changes scrolls inside the dialog instead of pushing
        // the buttons out of the window.
        Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Ссылку передало другое приложение или сайт. Продолжайте, только если доверяете источнику.",
                color = pc.muted, style = PcType.small)
            pending.details.forEach { Text(it, color = pc.text, style = PcType.body) }
            pending.warning?.let { Text(it, color = pc.bad, style = PcType.body) }
        }
    }
}

/** Окно десктопа поверх приложения: заголовок, содержимое и кнопки справа внизу. */
@Composable
private fun PcDialog(
    title: String,
    onDismiss: () -> Unit,
    width: Dp = 480.dp,
    buttons: @Composable RowScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // onDismiss is also the dialog's dismiss request, so closing it from outside acts like the
    // dismiss path of each caller.
    Dialog(onDismissRequest = onDismiss) {
        val pc = LocalPc.current
        val shape = RoundedCornerShape(14.dp)
        Column(
            Modifier
                .width(width)
                .shadow(24.dp, shape)
                .clip(shape)
                .background(pc.panel)
                .border(1.dp, pc.border, shape)
                .padding(22.dp),
        ) {
            Text(title, color = pc.text, style = PcType.heading)
            Spacer(Modifier.height(12.dp))
            content()
            Spacer(Modifier.height(20.dp))
            // Buttons are right-aligned with 8 dp gaps; a weighted Spacer in buttons pushes the
            // ones before it to the left.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically, content = buttons)
        }
    }
}

/** Поле ввода в стиле [PcSearchField], без иконки; многострочное, если не [singleLine]. */
@Composable
private fun PcField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
) {
    // Single-line fields use the body font; multi-line ones switch to the monospace style, which
    // suits long links.
    val pc = LocalPc.current
    val shape = RoundedCornerShape(8.dp)
    // The box is the field's decoration, so a click anywhere in it puts the cursor in the field.
    BasicTextField(
        value, onValueChange,
        modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .clip(shape)
            .background(pc.field)
            .border(1.dp, pc.border, shape),
        singleLine = singleLine,
        textStyle = (if (singleLine) PcType.body else PcType.mono).copy(color = pc.text),
        cursorBrush = SolidColor(pc.accent),
        decorationBox = { field ->
            Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The placeholder shows only while the value is empty and is drawn under the field
                // inside the same padded box.
                if (value.isEmpty()) Text(placeholder, color = pc.faint, style = PcType.body)
                field()
            }
        },
    )
}

// Новая подписка: ссылка обязательна, название — по желанию.
@Composable
private fun AddSubscriptionModal(vm: MainViewModel, close: () -> Unit) {
    // Both fields start empty each time the dialog opens, because the state is remembered only
    // while it is shown.
    var url by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    PcDialog("Добавить подписку", close, buttons = {
        PcButton("Отмена", close, kind = ButtonKind.Ghost)
        PcButton("Добавить", { vm.addSubscription(url, name.ifBlank { null }); close() },
            kind = ButtonKind.Primary, enabled = url.isNotBlank())
    }) {
        PcField(url, { url = it }, "Ссылка на подписку, https://…")
        Spacer(Modifier.height(8.dp))
        PcField(name, { name = it }, "Название (необязательно)")
    }
}

// Ссылки серверов текстом, по одной на строку; их можно взять из буфера или QR-кода.
@Composable
private fun PasteLinksModal(ui: PcUi, initial: String, close: () -> Unit) {
    // initial only seeds the text; remember has no key, so later changes to it do not replace what
    // the user has typed.
    var text by remember { mutableStateOf(initial) }
    PcDialog("Ссылки на серверы", close, width = 600.dp, buttons = {
        PcButton("Из буфера", { PcUi.clipboardText()?.let { text = it } }, kind = ButtonKind.Ghost, icon = Icons.Rounded.ContentPaste)
        PcButton("QR с экрана", { close(); ui.scanQr(QrSource.SCREEN) }, kind = ButtonKind.Ghost, icon = Icons.Rounded.Screenshot)
        PcButton("QR из файла", { close(); ui.scanQr(QrSource.FILE) }, kind = ButtonKind.Ghost, icon = Icons.Rounded.Image)
        Spacer(Modifier.weight(1f))
        PcButton("Добавить", { ui.vm.importText(text); close() }, kind = ButtonKind.Primary, enabled = text.isNotBlank())
    }) {
        PcField(text, { text = it }, "vless://…, vmess://…, ss://… — по одной на строку",
            Modifier.heightIn(min = 150.dp, max = 320.dp), singleLine = false)
    }
}

@Composable
private fun ServerInfoModal(ui: PcUi, id: String, close: () -> Unit) {
    val pc = LocalPc.current
    val servers by ui.vm.servers.collectAsState()
    val subs by ui.vm.subscriptions.collectAsState()
    val latencies by ui.vm.latencies.collectAsState()
    // A server deleted while its card is open closes the card.
    val s = servers.firstOrNull { it.id == id } ?: run { LaunchedEffect(Unit) { close() }; return }
    val link = s.link.ifBlank { s.rawOutbound }
    PcDialog(s.displayName, close, buttons = {
        PcButton("Скопировать ссылку", { ui.copy(link, "Ссылка на сервер скопирована") },
            kind = ButtonKind.Ghost, icon = Icons.Rounded.ContentCopy, enabled = link.isNotBlank())
        PcButton("Закрыть", close)
    }) {
        // listOfNotNull drops the SNI and description rows when their values are blank; the other
        // rows are always shown.
        val rows = listOfNotNull(
            "Протокол" to s.protocolLabel,
            "Адрес" to "${s.address}:${s.port}",
            "Транспорт" to listOf(s.network, s.security).filter { it.isNotBlank() }.joinToString(" · "),
            s.sni.takeIf { it.isNotBlank() }?.let { "SNI" to it },
            "Источник" to (subs.firstOrNull { it.id == s.subscriptionId }?.name?.let { "подписка «$it»" } ?: "добавлен вручную"),
            "Задержка" to when (val ms = latencies[s.id]) {
                null -> "не проверялась"
                -1 -> "не отвечает"
                else -> "$ms мс"
            },
            s.description.takeIf { it.isNotBlank() }?.let { "Описание" to it },
        )
        for ((label, value) in rows) {
            Row(Modifier.padding(vertical = 3.dp)) {
                Text(label, color = pc.muted, style = PcType.body, modifier = Modifier.width(110.dp))
                Text(value, color = pc.text, style = PcType.body)
            }
        }
    }
}

@Composable
private fun SubscriptionQrModal(ui: PcUi, id: String, close: () -> Unit) {
    val pc = LocalPc.current
    val subs by ui.vm.subscriptions.collectAsState()
    // Same pattern as the server card: a deleted subscription closes the dialog and rendering
    // stops here.
    val sub = subs.firstOrNull { it.id == id } ?: run { LaunchedEffect(Unit) { close() }; return }
    // Поле в один модуль по краям; цвета фиксированы — сканеры плохо читают инверсный код.
    val matrix = remember(sub.url) {
        // Width and height 0 ask zxing for the smallest matrix, one bit per module, with a
        // 1-module margin; encoding runs again only when the link changes.
        QRCodeWriter().encode(sub.url, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
    }
    PcDialog(sub.name, close, width = 400.dp, buttons = {
        PcButton("Скопировать ссылку", { ui.copy(sub.url, "Ссылка на подписку скопирована") },
            kind = ButtonKind.Ghost, icon = Icons.Rounded.ContentCopy)
        PcButton("Закрыть", close)
    }) {
        Text("Отсканируйте камерой телефона, чтобы добавить подписку туда.", color = pc.muted, style = PcType.small)
        Spacer(Modifier.height(14.dp))
        Canvas(Modifier.align(Alignment.CenterHorizontally).size(260.dp).clip(RoundedCornerShape(8.dp)).background(Color.White)) {
            // Each module is scaled to fill the canvas. Example: a 21-module code plus a 1-module
            // margin on each side is 23 wide, so each cell is a twenty-third of the canvas width.
            val cell = size.width / matrix.width
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                // Only set modules are painted black; the rest is the white background.
                if (matrix.get(x, y)) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
    }
}
