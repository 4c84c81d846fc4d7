/*
 * Starts the desktop VPN client and keeps a single running process: the launch flags decide
 * whether it starts hidden, connects at once, asks a running copy to quit, or waits for an
 * elevated restart to get the lock. Once the lock is held, logging and storage are set up, a
 * leftover system proxy is rolled back and background work is started. Then the Compose
 * application builds the tray icon and menu and the main window from the shared settings and VPN
 * state flows. The tray, the window and the keyboard shortcuts all go through the same connect,
 * toggle and quit helpers. Quitting stops the VPN, saves the settings and waits a short time for
 * the disconnect before the app exits.
 */
package com.nx.most.desktop

import android.app.Application
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.isTraySupported
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import com.nx.most.AppLog
import com.nx.most.CrashLog
import com.nx.most.bg.SubscriptionJob
import com.nx.most.data.ServerProfile
import com.nx.most.data.Store
import com.nx.most.data.ThemeMode
import com.nx.most.data.displayName
import com.nx.most.pc.LocalPc
import com.nx.most.pc.Modal
import com.nx.most.pc.Page
import com.nx.most.pc.PcRoot
import com.nx.most.pc.PcTheme
import com.nx.most.pc.PcUi
import com.nx.most.pc.connectTo
import com.nx.most.ui.MainViewModel
import com.nx.most.vpn.VpnController
import com.nx.most.vpn.VpnState
import java.awt.EventQueue
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** Сколько серверов показывать в списке быстрого переключения. */
private const val TRAY_SERVERS = 12
/**
 * Default window size, used when the saved size is below the minimum.
 */
private const val DEFAULT_WIDTH = 1180
private const val DEFAULT_HEIGHT = 760
/**
 * Saved sizes smaller than these limits are thrown away in initialWindowSize.
 */
internal const val MIN_WIDTH = 880
internal const val MIN_HEIGHT = 560

fun main(args: Array<String>) {
    // --autostart: запуск из автозагрузки → сразу в трей, без окна.
    // --elevated: процесс перезапущен с повышенными правами → ждём, пока старый освободит блокировку.
    // --connect: поднимаем VPN сразу после старта.
    val autoStart = Autostart.ARG in args
    val elevated = DesktopWindow.ELEVATED_ARG in args
    val connectOnStart = DesktopWindow.CONNECT_ARG in args

    // MOST_RENDER задаёт графический API Skiko.
    System.getenv("MOST_RENDER")?.let { System.setProperty("skiko.renderApi", it) }

    // The context is read before the single-instance check because every later init step uses it.
    val ctx = DesktopApp.context

    // --quit: ручной выход именно из запущенного процесса. Обычный
    // повторный запуск только поднимает окно.
    if (DesktopWindow.QUIT_ARG in args) {
        // If the lock can be taken at once, no other copy is running, so there is nothing to quit
        // and the process exits with 0. Otherwise it asks the running copy to quit, waits up to 15
        // s, and exits with 1 if that copy did not stop.
        if (SingleInstance.acquire(0)) { SingleInstance.release(); exitProcess(0) }
        exitProcess(if (SingleInstance.quitRunning(15_000)) 0 else 1)
    }

    // Единственный экземпляр: второй запуск поднимает окно первого.
    if (!SingleInstance.acquire(if (elevated) 20_000 else 0)) {
        if (!SingleInstance.signalRunning()) {
            System.err.println("T1s уже запущен")
        }
        exitProcess(0)
    }

    // Crash logging, the log and the store are set up only after the lock is held, so a second
    // copy exits before it touches them.
    CrashLog.install(ctx)
    AppLog.init(ctx)
    Store.init(ctx)
    // Откатываем системный прокси, если прошлый экземпляр не успел это сделать.
    SystemProxy.restore()

    // Планирование подписок и синхронизация автозапуска — в фоновом потоке.
    Thread({
        // Subscription scheduling and autostart sync run on their own thread so they do not hold
        // up the first window.
        SubscriptionJob.schedule(ctx)
        Autostart.sync()
    }, "app-start").start()

    // The view model is created once, outside composition, so recomposition never builds a new
    // one.
    val vm = MainViewModel(ctx)

    application(exitProcessOnExit = true) {
        // The autoConnect setting is read only once, here, and is not watched later.
        MostApplication(vm, autoStart, connectOnStart || Store.settings.value.autoConnect)
    }
}

/**
 * Holds all state for the tray and the window. Both use one PcUi. The hooks in DesktopWindow let
 * other processes, notifications and menus reach this composition.
 */
@Composable
private fun ApplicationScope.MostApplication(vm: MainViewModel, startHidden: Boolean, connectOnStart: Boolean) {
    val ctx = DesktopApp.context
    // The window starts hidden only if a tray exists, because with no tray there would be no way
    // to open it again.
    var windowVisible by remember { mutableStateOf(!startHidden || !isTraySupported) }
    val settings by Store.settings.collectAsState()
    val desktop by DesktopStore.settings.collectAsState()
    val servers by Store.servers.collectAsState()
    val latencies by Store.latencies.collectAsState()
    val vpn by VpnController.state.collectAsState()
    val trayState = rememberTrayState()

    // The saved maximized flag and size are read only when the window state is first created.
    val windowState = rememberWindowState(
        placement = if (DesktopStore.settings.value.maximized) WindowPlacement.Maximized else WindowPlacement.Floating,
        position = WindowPosition.Aligned(Alignment.Center),
        size = initialWindowSize(),
    )

    val scope = rememberCoroutineScope()
    val ui = remember { PcUi(vm, scope) }
    // Счётчик пересоздаёт подменю трея после выбора сервера или режима.
    var trayMenuRev by remember { mutableIntStateOf(0) }
    val icon = painterResource("icon.png")

    LaunchedEffect(Unit) {
        // Runs on the AWT event thread. Clearing only the ICONIFIED bit keeps the other window
        // states: ICONIFIED|MAXIMIZED_BOTH becomes MAXIMIZED_BOTH, so a minimized window comes
        // back maximized.
        DesktopWindow.show = {
            EventQueue.invokeLater {
                windowVisible = true
                DesktopWindow.window?.apply {
                    if (extendedState and Frame.ICONIFIED != 0) extendedState = extendedState and Frame.ICONIFIED.inv()
                    toFront(); requestFocus()
                }
            }
        }
        DesktopWindow.quit = QuitFromWindow(this@MostApplication)
        // Повторный запуск показывает окно, --quit из другого процесса завершает этот.
        SingleInstance.listen({ DesktopWindow.show() }) {
            EventQueue.invokeLater { quit() }
        }
        // Messages are shown as tray notifications; returning true reports that they were sent.
        Notifications.sink = { title, text ->
            trayState.sendNotification(
                Notification(title = title, message = text, type = Notification.Type.Info)
            )
            true
        }

        // Connects at startup only when a server is selected. Without one, connect would switch to
        // the Connect page and show a prompt.
        if (connectOnStart && Store.selectedServer() != null) {
            connect(ui, vm, ctx)
        }
    }

    // События VPN передаются в интерфейс.
    LaunchedEffect(Unit) {
        // AdminRestartCollector receives every VPN event for as long as the composition lives.
        VpnController.events.collect(AdminRestartCollector(ui))
    }

    val darkTheme = when (settings.theme) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }

    // Uses the current display name from the server list. If the server is no longer in the list,
    // it falls back to the name stored in the connected state.
    val connectedServer = (vpn as? VpnState.Connected)?.let { state ->
        servers.firstOrNull { it.id == state.serverId }?.displayName ?: state.serverName
    }
    val status = when (vpn) {
        is VpnState.Connected -> "Подключено: ${trayText(connectedServer ?: "")}"
        VpnState.Connecting -> "Подключение…"
        VpnState.Stopping -> "Отключение…"
        is VpnState.Failed -> "Ошибка подключения"
        VpnState.Disconnected -> "Отключено"
    }

    if (isTraySupported) {
        // Цветная точка на иконке показывает состояние VPN.
        val dot = when (vpn) {
            is VpnState.Connected -> Color(0xFF22C55E)
            VpnState.Connecting, VpnState.Stopping -> Color(0xFFF59E0B)
            is VpnState.Failed -> Color(0xFFEF4444)
            VpnState.Disconnected -> null
        }
        // Keyed on the dot colour, so the icon is drawn again only when the VPN state changes
        // colour.
        val trayIcon = remember(icon, dot) { TrayIcon(icon, dot) }
        Tray(
            icon = trayIcon,
            state = trayState,
            tooltip = "T1s — ${status.replaceFirstChar { it.lowercase() }}",
            onAction = { DesktopWindow.show() },
            menu = {
                // Заголовок статуса — неактивный пункт, чтобы в меню сразу
                // было видно текущее состояние.
                Item(status, enabled = false) {}
                val tunOn = vpn is VpnState.Connected || vpn == VpnState.Connecting
                Item(if (tunOn) "Отключить" else "Подключить",
                    enabled = vpn != VpnState.Stopping, onClick = ToggleFromTray(ctx, ui, vm))

                Separator()

                androidx.compose.runtime.key(trayMenuRev) {
                    // Inside key(trayMenuRev), raising the counter drops and rebuilds these
                    // submenus, so the check marks match the new choice.
                    ServersMenu(
                        ui = ui,
                        list = trayServers(servers, settings.favoriteIds, settings.selectedId, latencies),
                        selectedId = settings.selectedId,
                        latencies = latencies,
                        onPick = { server ->
                            trayMenuRev++
                            connectTo(ui, server) { connect(ui, vm, ctx) }
                        },
                    )

                    Menu("Режим") {
                        ConnectionMode.entries.forEach { m ->
                            CheckboxItem(m.title, desktop.mode == m) {
                                trayMenuRev++; ui.chooseMode(m)
                                // If the chosen mode needs a restart with admin rights, the window
                                // is shown so the confirmation dialog can be seen.
                                if (ui.modal == Modal.AdminRestart) DesktopWindow.show()
                            }
                        }
                    }
                }

                Separator()
                Item("Открыть T1s") { DesktopWindow.show() }
                Item("Выход", onClick = QuitFromMenu(this@MostApplication))
            },
        )
    }

    // Закрытие окна: при closeToTray прячем его в трей и один раз показываем подсказку.
    fun closeWindow() {
        // With closeToTray off or no tray, closing the window quits the whole app.
        if (DesktopStore.settings.value.closeToTray && isTraySupported) {
            windowVisible = false
            // The trayHintShown flag is saved before the notification is sent, so the hint appears
            // at most once even across restarts.
            if (!DesktopStore.settings.value.trayHintShown) {
                DesktopStore.update { it.copy(trayHintShown = true) }
                val st = VpnController.state.value
                val on = st is VpnState.Connected || st == VpnState.Connecting
                trayState.sendNotification(
                    Notification(
                        title = "T1s работает в фоне",
                        message = (if (on) "VPN не отключается. " else "") +
                            "Открыть окно или выйти — значок в области уведомлений",
                        type = Notification.Type.Info,
                    )
                )
            }
        } else {
            quit()
        }
    }

    Window(
        onCloseRequest = { closeWindow() },
        state = windowState,
        visible = windowVisible,
        title = "T1s",
        icon = icon,
        onPreviewKeyEvent = EscapeKeyBack,
        onKeyEvent = { shortcut(ui, it) },
    ) {
        // These effects run inside the window, so they start only after the window exists.
        LaunchedEffect(Unit) { applyMinimumWindowSize() }
        LaunchedEffect(windowState) { trackWindowSize(windowState) }

        PcTheme(darkTheme, settings.accent, settings.pureBlack) {
            val pc = LocalPc.current
            // Title bar colours are set again whenever the theme, the window's visibility or the
            // sidebar colour changes.
            LaunchedEffect(darkTheme, windowVisible, pc.sidebar) { applyTitleBarColors(darkTheme, pc) }
            PcRoot(ui, ToggleFromWindow(ctx, ui, vm))
        }
    }
}

/**
 * Builds the "Server" submenu from the list that trayServers prepared.
 */
@Composable
private fun MenuScope.ServersMenu(
    ui: PcUi,
    list: List<ServerProfile>,
    selectedId: String?,
    latencies: Map<String, Int>,
    onPick: (ServerProfile) -> Unit,
) {
    // With no servers the whole submenu is left out.
    if (list.isEmpty()) return
    Menu("Сервер") {
        list.forEach { s ->
            val lat = latencies[s.id]?.takeIf { it >= 0 }
            val title = trayText(s.displayName) + (lat?.let { "  ·  $it мс" } ?: "")
            CheckboxItem(title, s.id == selectedId) { onPick(s) }
        }
        Separator()
        // Opens the full server list in the window, because the tray shows only a short list.
        Item("Все серверы…") {
            ui.page = Page.CONNECT
            DesktopWindow.show()
        }
    }
}

// Избранные; без них — серверы с замером по возрастанию пинга (или все).
// Выбранный сервер всегда попадает в список.
private fun trayServers(
    servers: List<ServerProfile>,
    favIds: Set<String>,
    selectedId: String?,
    latencies: Map<String, Int>,
): List<ServerProfile> {
    // Example: there are no favourites and 5 of 20 servers have a ping, so the list is those 5,
    // fastest first. If the selected server is not among them, it is put in front and the list
    // then has 6 entries.
    val favs = servers.filter { it.id in favIds }
    val ordered = when {
        favs.isNotEmpty() -> favs
        else -> servers
            .filter { (latencies[it.id] ?: -1) >= 0 }
            .sortedBy { latencies[it.id] }
            .ifEmpty { servers }
    }.take(TRAY_SERVERS)
    // If no server is selected, or the selected id is not in the list, the ordered list is
    // returned as it is.
    val sel = servers.firstOrNull { it.id == selectedId } ?: return ordered
    // Putting the selected server in front and taking TRAY_SERVERS - 1 of the rest keeps the list
    // at 12 at most.
    return if (ordered.any { it.id == sel.id }) ordered else listOf(sel) + ordered.take(TRAY_SERVERS - 1)
}

/**
 * Cleans a name for tray text: it drops flag emoji code points and the variation selector, merges
 * runs of whitespace into one space, and cuts long names.
 */
private fun trayText(name: String): String {
    // без эмодзи-флагов и селектора варианта
    val clean = buildString {
        var i = 0
        while (i < name.length) {
            val cp = name.codePointAt(i)
            if (!(cp in 0x1F1E6..0x1F1FF) && cp != 0xFE0F) appendCodePoint(cp)
            // Moves by the code point's char count, so surrogate pairs such as flag letters are
            // never split.
            i += Character.charCount(cp)
        }
    }.trim().replace(Regex("\\s+"), " ")
    // A 60-character name becomes 47 characters plus "…", 48 in all.
    return if (clean.length > 48) clean.take(47) + "…" else clean
}

/**
 * Reacts only to key-down. Returning true marks the key as handled; false lets it pass on.
 */
private fun shortcut(ui: PcUi, e: KeyEvent): Boolean =
    if (e.type != KeyEventType.KeyDown) {
        false
    } else when {
        // F5 refreshes only when Ctrl is not held.
        e.key == Key.F5 && !e.isCtrlPressed -> { ui.vm.refreshAll(); true }
        // Page shortcuts need Ctrl alone. Ctrl+Shift or Ctrl+Alt with the same keys is passed on.
        e.isCtrlPressed && !e.isAltPressed && !e.isShiftPressed -> when (e.key) {
            Key.One, Key.NumPad1 -> { ui.page = Page.CONNECT; true }
            Key.Two, Key.NumPad2 -> { ui.page = Page.SUBSCRIPTIONS; true }
            Key.Three, Key.NumPad3 -> { ui.page = Page.SETTINGS; true }
            Key.Four, Key.NumPad4 -> { ui.page = Page.LOGS; true }
            Key.F -> { ui.focusSearch(); true }
            // Ctrl+V — импорт буфера только вне модалок и ожидающего импорта.
            Key.V -> if (ui.modal == null && ui.vm.pendingImport.value == null) {
                ui.pasteClipboard()
                true
            } else false
            else -> false
        }
        else -> false
    }

/**
 * The usable screen area leaves out taskbars. Any failure to read it, such as a headless
 * environment, gives null, and then the size is not limited.
 */
internal fun usableArea(): Rectangle? = try {
    GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
} catch (_: Throwable) {
    null
}

/**
 * Example: a saved width of 800 is below 880, so 1180 is used. On a usable width of 1024 it is
 * then cut to 1024.
 */
private fun initialWindowSize(): DpSize {
    val desktop = DesktopStore.settings.value
    val screen = usableArea()
    val width = (desktop.mainWidth.takeIf { it >= MIN_WIDTH } ?: DEFAULT_WIDTH)
        .coerceAtMost(screen?.width ?: Int.MAX_VALUE)
    val height = (desktop.mainHeight.takeIf { it >= MIN_HEIGHT } ?: DEFAULT_HEIGHT)
        .coerceAtMost(screen?.height ?: Int.MAX_VALUE)
    return DpSize(width.dp, height.dp)
}

/**
 * With no server selected, nothing is started: the window opens on the Connect page and a prompt
 * is shown.
 */
private fun connect(ui: PcUi, vm: MainViewModel, ctx: Application) {
    if (Store.selectedServer() == null) {
        ui.page = Page.CONNECT; DesktopWindow.show()
        vm.message("Сначала добавьте сервер: подписку или ссылки — кнопка «Добавить»")
        return
    }
    // Start errors are shown as a message, using the exception's class name when it has no
    // message.
    VpnController.start(ctx) { vm.message("Не удалось запустить VPN: ${it.message ?: it.javaClass.simpleName}") }
}

/**
 * Connected or Connecting stops the VPN, Stopping is ignored, and Disconnected or Failed starts a
 * connection.
 */
private fun toggle(ui: PcUi, vm: MainViewModel, ctx: Application) {
    when (VpnController.state.value) {
        is VpnState.Connected, VpnState.Connecting -> VpnController.stop(ctx)
        VpnState.Stopping -> {}
        else -> connect(ui, vm, ctx)
    }
}

/**
 * Internal wrappers that let code outside this file call the private toggle and quit functions.
 */
internal fun mostApplicationToggle(ctx: Application, ui: PcUi, vm: MainViewModel) = toggle(ui, vm, ctx)

internal fun mostApplicationQuit(scope: ApplicationScope) = scope.quit()

/**
 * Stops the VPN at once, saves the store, then blocks for at most 3 s until the state is
 * Disconnected. Errors are caught, so exitApplication is always reached.
 */
private fun ApplicationScope.quit() {
    VpnController.shutdownNow()
    // ждём остановки VPN, но не дольше 3 с
    runCatching {
        runBlocking {
            flushStore()
            withTimeoutOrNull(3_000) { VpnController.state.first { it == VpnState.Disconnected } }
        }
    }
    exitApplication()
}
