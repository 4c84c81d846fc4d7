/*
 * Shows a screen where the user picks one of three image sources: screen capture, an image file or
 * the clipboard. Each option passes the local scan helper a suspend lambda that produces images,
 * plus the message to show when nothing is found. scan runs the lambda in a coroutine tied to the
 * composition and decodes QR codes on a background dispatcher. It then either hands the unique
 * decoded texts to onResult or shows the message. The busy and error states are shared between
 * scan and the UI, so a progress bar and error text redraw as a scan moves along.
 */
package com.nx.most.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Monitor
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nx.most.desktop.DesktopWindow
import com.nx.most.desktop.FilePicker
import com.nx.most.desktop.QrImage
import com.nx.most.ui.theme.screen
import java.awt.image.BufferedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * QR import screen: reads a code from the screen, an image file or the clipboard.
 *
 * [onResult] gets the decoded texts, joined by newlines.
 */
@Composable
fun QrScannerScreen(onResult: (String) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Set before a scan starts and cleared on every exit path, so scan can refuse to start a
    // second run while one is still in progress.
    val busy = remember { mutableStateOf(false) }
    // Holds the not-found message of the last scan; each new scan clears it first.
    val error = remember { mutableStateOf<String?>(null) }

    // source returns the images to search, or null when the user backs out without choosing
    // anything; nothing is the message shown when no code is decoded.
    fun scan(source: suspend () -> List<BufferedImage>?, nothing: String) {
        if (busy.value) return
        busy.value = true
        error.value = null
        scope.launch {
            // If the source throws, the failure becomes an empty list, so the user sees the
            // not-found message instead of a crash.
            val images = runCatching { source() }.getOrDefault(emptyList())
            if (images == null) { // the file dialog was cancelled
                busy.value = false
                return@launch
            }
            // Decoding is CPU work, so it runs on the Default dispatcher to keep the UI thread
            // free.
            val found = withContext(Dispatchers.Default) {
                // distinct merges repeated texts, for example the same code on two monitors
                // decoding as ["a"] and ["a"] gives ["a"]. A decode failure on any image discards
                // all results and yields an empty list.
                runCatching { images.flatMap { QrImage.decode(it) }.distinct() }.getOrDefault(emptyList())
            }
            // busy is cleared before the result is reported, so the screen is idle again whether
            // onResult or the error path follows.
            busy.value = false
            // Several codes are joined line by line, for example texts "a" and "b" are passed as
            // "a\nb".
            if (found.isEmpty()) error.value = nothing else onResult(found.joinToString("\n"))
        }
    }

    // The system back action closes the screen the same way as the top bar's back icon.
    BackHandler(onBack = onClose)
    Scaffold(
        containerColor = MaterialTheme.colorScheme.screen,
        topBar = {
            TopAppBar(
                title = { Text("Отсканировать QR-код") },
                navigationIcon = { IconButton(onClose) { BackIcon() } },
                colors = screenBarColors(),
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the content at 560dp so that on a wide window it stays a centred column instead
            // of stretching edge to edge.
            Column(Modifier.widthIn(max = 560.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Откройте QR-код подписки или сервера — на сайте провайдера, в Telegram или на " +
                        "снимке — и выберите, где его искать.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                SettingsGroup {
                    // The window is hidden only while the screens are captured; decoding happens
                    // after it is shown again.
                    SettingsClickItem(
                        0,
                        3,
                        icon = Icons.Rounded.Monitor,
                        title = "Найти на экране",
                        subtitle = "Окно T1s скроется на мгновение, и код найдётся на любом мониторе",
                        onClick = {
                            scan(
                                source = {
                                    DesktopWindow.hiddenWhile { withContext(Dispatchers.IO) { QrImage.captureScreens() } }
                                },
                                nothing = "На экране нет QR-кода — откройте его так, чтобы он был виден целиком",
                            )
                        },
                    )
                    // A cancelled picker makes this source return null, which scan treats as a
                    // silent cancel. An unreadable file becomes an empty list and shows the
                    // not-found message.
                    SettingsClickItem(
                        1,
                        3,
                        icon = Icons.Rounded.Image,
                        title = "Выбрать картинку",
                        subtitle = "PNG, JPG, BMP или GIF с QR-кодом",
                        onClick = {
                            scan(
                                source = {
                                    FilePicker.open("Картинка с QR-кодом", listOf("png", "jpg", "jpeg", "bmp", "gif"))
                                        ?.let { file ->
                                            withContext(Dispatchers.IO) { QrImage.read(file) }?.let(::listOf) ?: emptyList()
                                        }
                                },
                                nothing = "На картинке не нашёлся QR-код",
                            )
                        },
                    )
                    // A clipboard with no image gives an empty list, so the user sees the
                    // not-found message.
                    SettingsClickItem(
                        2,
                        3,
                        icon = Icons.Rounded.ContentPaste,
                        title = "Из буфера обмена",
                        subtitle = "Снимок, скопированный клавишей Print Screen или Win+Shift+S",
                        onClick = {
                            scan(
                                source = {
                                    withContext(Dispatchers.IO) { QrImage.clipboardImage() }?.let(::listOf) ?: emptyList()
                                },
                                nothing = "В буфере обмена нет картинки с QR-кодом",
                            )
                        },
                    )
                }

                // Shown only while a scan is running; it disappears once scan clears busy.
                if (busy.value) LinearProgressIndicator(Modifier.padding(top = 4.dp))
                // Appears only after a scan finishes with no codes, and stays until the next scan
                // starts.
                error.value?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
