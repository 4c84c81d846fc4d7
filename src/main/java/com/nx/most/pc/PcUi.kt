package com.nx.most.pc

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.nx.most.data.ServerFilter
import com.nx.most.data.ServerProfile
import com.nx.most.desktop.Autostart
import com.nx.most.desktop.ConnectionMode
import com.nx.most.desktop.DesktopApp
import com.nx.most.desktop.DesktopStore
import com.nx.most.desktop.DesktopWindow
import com.nx.most.desktop.FilePicker
import com.nx.most.desktop.QrImage
import com.nx.most.desktop.Win
import com.nx.most.ui.MainViewModel
import com.nx.most.vpn.VpnController
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Transient, window-lifetime UI state: navigation, modals, filters. */
@Stable
class PcUi(val vm: MainViewModel, private val scope: CoroutineScope) {
    var page by mutableStateOf(Page.CONNECT)

    /** Open modal, if any. */
    var modal by mutableStateOf<Modal?>(null)

    // ── Ui filter state ──────────────────────────────────────────────────────────

    var query by mutableStateOf("")
    var onlyFavorites by mutableStateOf(false)
    var onlyAlive by mutableStateOf(false)
    var protocols by mutableStateOf(emptySet<String>())

    /**
     * Built fresh from the four filter fields on each read.
     */
    val filter get() = ServerFilter(query, onlyFavorites, onlyAlive, protocols)

    fun resetFilters() {
        query = ""
        onlyFavorites = false
        onlyAlive = false
        protocols = emptySet()
    }

    val searchFocus = FocusRequester()

    /** Bumped on every search request. */
    var searchRequests by mutableIntStateOf(0)
        private set

    fun focusSearch() {
        // Switches to the connect page first so the search field exists when the bumped counter is
        // observed.
        page = Page.CONNECT
        searchRequests++
    }

    // ── Scroll and telemetry ─────────────────────────────────────────────────────

    val serverList = LazyListState()
    val subscriptionsList = LazyListState()
    val settingsScroll = ScrollState(0)

    /** Speed history for the chart. */
    val history = SpeedHistory()

    // ── Modal scheduling ─────────────────────────────────────────────────────────

    /** Asks for confirmation in a modal before running [action]. */
    fun confirm(
        title: String,
        text: String,
        confirm: String,
        danger: Boolean = true,
        action: () -> Unit,
    ) {
        modal = Modal.Confirm(title, text, confirm, danger, action)
    }

    // ── Import intake ────────────────────────────────────────────────────────────

    /**
     * Import whatever is in the clipboard: a text import if it holds links, QR
     * scan otherwise.
     */
    fun pasteClipboard() {
        // A blank or non-text clipboard falls through to the image scan; the early return keeps a
        // text import from also triggering a QR scan.
        clipboardText()?.takeIf { it.isNotBlank() }?.let {
            vm.importText(it)
            return
        }
        // Overrides the source's default message, since an empty clipboard image scan means
        // neither links nor a QR code were found.
        scanQr(QrSource.CLIPBOARD, "В буфере обмена нет ссылок — скопируйте ссылку на сервер или подписку")
    }

    var qrBusy by mutableStateOf(false)
        private set

    /**
     * Read QR images from [source] and import the links they decode to. The scan runs
     * async; for a screen capture the window is hidden while capturing, and decoding
     * goes through [QrImage.decode].
     */
    fun scanQr(source: QrSource, nothing: String = source.nothing) {
        // Guards against overlapping scans: a second request while one is running is dropped, not
        // queued, and qrBusy is cleared on every exit path below.
        if (qrBusy) return
        qrBusy = true
        scope.launch {
            // Any capture, picker or read failure collapses to an empty list, so it is reported as
            // "nothing found" rather than thrown into the scope.
            val images = runCatching {
                when (source) {
                    QrSource.SCREEN -> DesktopWindow.hiddenWhile {
                        withContext(Dispatchers.IO) { QrImage.captureScreens() }
                    }
                    QrSource.FILE -> {
                        val file = FilePicker.open(
                            "Картинка с QR-кодом", listOf("png", "jpg", "jpeg", "bmp", "gif"),
                        )
                        // Yields null only when the picker returns no file; an unreadable file
                        // gives an empty list instead, which does report the nothing message.
                        file?.let { listOfNotNull(withContext(Dispatchers.IO) { QrImage.read(it) }) }
                    }
                    QrSource.CLIPBOARD -> listOfNotNull(withContext(Dispatchers.IO) { QrImage.clipboardImage() })
                }
            }.getOrDefault(emptyList())
            // A dismissed file picker is not a scan and must not report "no QR-code".
            if (images == null) {
                qrBusy = false
                return@launch
            }
            // Decoding runs off the UI thread; distinct() drops the same link found on several
            // screens or images, so it is imported once.
            val texts = withContext(Dispatchers.Default) {
                runCatching { images.flatMap(QrImage::decode).distinct() }.getOrDefault(emptyList())
            }
            // Cleared before reporting so a new scan can start while the message or import is
            // still in progress.
            qrBusy = false
            if (texts.isEmpty()) vm.message(nothing) else vm.importText(texts.joinToString("\n"))
        }
    }

    // ── Connection, diagnostics, miscellany ──────────────────────────────────────

    /**
     * Switch the routing mode. TUN mode on Windows needs Administrator rights, so
     * without them the user is asked to restart as admin instead.
     */
    fun chooseMode(mode: ConnectionMode) {
        // Choosing the current mode is a no-op, so no restart happens.
        if (mode == DesktopStore.settings.value.mode) return
        if (mode == ConnectionMode.TUN && needsAdmin) {
            // Settings stay unchanged here; the mode is only applied after an elevated restart.
            modal = Modal.AdminRestart
            return
        }
        DesktopStore.update { it.copy(mode = mode) }
        // Restart so the running service picks up the new routing.
        VpnController.restart(DesktopApp.context)
        // Autostart sync runs on its own thread to keep the UI responsive, and only when autostart
        // is enabled.
        if (DesktopStore.settings.value.autostart) Thread({ Autostart.sync() }, "autostart").start()
    }

    fun copy(text: String, done: String = "Скопировано") {
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
            .onSuccess { vm.message(done) }
            // The clipboard is system-wide and may be held by another app.
            .onFailure { vm.message("Не удалось скопировать: буфер обмена занят другой программой") }
    }

    companion object {
        /**
         * Evaluated on every access, so it reflects the current process rights; off Windows it is
         * always false.
         */
        val needsAdmin get() = DesktopApp.isWindows && !Win.isAdmin

        /** Textual clipboard contents, or null when unavailable. */
        fun clipboardText(): String? = runCatching {
            val cb = Toolkit.getDefaultToolkit().systemClipboard
            // Non-string data yields null instead of a cast failure; getData failures also become
            // null through runCatching.
            cb.getData(DataFlavor.stringFlavor) as? String
        }.getOrNull()
    }
}

/**
 * Выбрать [server] и подключиться: если туннель уже поднят, выбор сам переподключает его
 * к новому серверу, иначе вызывается [connect].
 */
fun connectTo(ui: PcUi, server: ServerProfile, connect: () -> Unit) {
    ui.vm.select(server.id)
    if (!ui.vm.vpnState.value.active) connect()
}
