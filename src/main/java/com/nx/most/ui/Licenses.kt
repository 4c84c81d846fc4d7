/*
 * Shows the bundled open-source components in a dialog and, for a chosen one, the full license
 * text. LicensesDialog lists openSourceComponents and only reports the clicked entry through
 * onOpen. Neither dialog opens the other, so switching between them is up to whoever holds that
 * state. LicenseTextDialog reads the entry's license file from the classpath off the UI thread and
 * passes it through reflow. reflow joins hard-wrapped lines so the text fits the dialog's width.
 */
package com.nx.most.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.nx.most.BuildConfig
import com.nx.most.ui.theme.cardInset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * List order is display order. Each entry's file is a classpath resource path that
 * LicenseTextDialog loads, and several entries share the same license file.
 */
val openSourceComponents = listOf(
    OpenSourceComponent(
        "Xray-core ${BuildConfig.XRAY_VERSION}", "ядро VPN (xray.exe)",
        "MPL-2.0", "licenses/mpl-2.0.txt",
        "https://github.com/XTLS/Xray-core",
    ),
    OpenSourceComponent(
        "Go", "среда выполнения ядра; лицензии остальных библиотек ядра — в go.mod Xray-core",
        "BSD-3-Clause", "licenses/go.txt",
        "https://go.dev",
    ),
    OpenSourceComponent(
        "Wintun", "драйвер TUN-адаптера (wintun.dll) для режима «VPN для всей системы»",
        "Prebuilt Binaries License", "licenses/wintun.txt",
        "https://www.wintun.net",
    ),
    OpenSourceComponent(
        "v2ray-rules-dat", "геобазы geoip.dat и geosite.dat (Loyalsoldier)",
        "GPL-3.0", "licenses/gpl-3.0.txt",
        "https://github.com/Loyalsoldier/v2ray-rules-dat",
    ),
    OpenSourceComponent(
        "OpenJDK 21 (Eclipse Temurin)", "среда выполнения приложения",
        "GPL-2.0 с Classpath Exception", "licenses/openjdk.txt",
        "https://adoptium.net",
    ),
    OpenSourceComponent(
        "Compose Multiplatform, Material 3, AndroidX Lifecycle", "интерфейс",
        "Apache-2.0", "licenses/apache-2.0.txt",
        "https://github.com/JetBrains/compose-multiplatform",
    ),
    OpenSourceComponent(
        "Skia (Skiko)", "отрисовка интерфейса",
        "BSD-3-Clause", "licenses/skia.txt",
        "https://skia.org",
    ),
    OpenSourceComponent(
        "Kotlin, kotlinx.coroutines, kotlinx.serialization", "язык и его библиотеки",
        "Apache-2.0", "licenses/apache-2.0.txt",
        "https://kotlinlang.org",
    ),
    OpenSourceComponent(
        "JNA 5.19.1", "вызовы Windows API",
        "Apache-2.0", "licenses/apache-2.0.txt",
        "https://github.com/java-native-access/jna",
    ),
    OpenSourceComponent(
        "ZXing 3.5.4", "распознавание QR-кодов",
        "Apache-2.0", "licenses/apache-2.0.txt",
        "https://github.com/zxing/zxing",
    ),
    OpenSourceComponent(
        "SnakeYAML Engine 3.2", "подписки Clash и mihomo",
        "Apache-2.0", "licenses/apache-2.0.txt",
        "https://bitbucket.org/snakeyaml/snakeyaml-engine",
    ),
    OpenSourceComponent(
        "Material Symbols", "значки",
        "Apache-2.0", "licenses/apache-2.0.txt",
        "https://github.com/google/material-design-icons",
    ),
    OpenSourceComponent(
        "Onest", "шрифт",
        "SIL OFL 1.1", "licenses/ofl-1.1.txt",
        "https://github.com/googlefonts/onest",
    ),
    OpenSourceComponent(
        "Twemoji Country Flags", "флаги стран в названиях серверов",
        "CC BY 4.0", "licenses/cc-by-4.0.txt",
        "https://github.com/talkjs/country-flag-emoji-polyfill",
    ),
)

/**
 * Both dismiss paths call onDismiss: the Close button and a request from outside the dialog.
 */
@Composable
fun LicensesDialog(onOpen: (OpenSourceComponent) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text("Закрыть") } },
        icon = { Icon(Icons.Outlined.Info, contentDescription = null) },
        title = { Text("Лицензии") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "В T1s входят программы с открытым кодом. Нажмите на компонент, чтобы прочитать его лицензию.",
                    modifier = Modifier.padding(bottom = 8.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                for (component in openSourceComponents) {
                    // The click lambda is remembered per onOpen and component, so clickable gets
                    // the same instance across recompositions until one of those changes.
                    val open = remember(onOpen, component) { { onOpen(component) } }
                    // The ripple is clipped to the large shape before padding is applied, so the
                    // highlight covers the padded area with rounded corners.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(MaterialTheme.shapes.large)
                            .clickable(onClickLabel = "Открыть лицензию", onClick = open)
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                    ) {
                        Text(component.name, style = MaterialTheme.typography.bodyLarge)
                        // The subtitle combines the component's role and license name, separated
                        // by a middle dot.
                        Text(
                            "${component.role} · ${component.license}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Back and outside dismissal both call onBack, which returns control to the caller rather than
 * closing everything.
 */
@Composable
fun LicenseTextDialog(component: OpenSourceComponent, onBack: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    // The load is keyed on component.file and restarts only when the file changes. It starts as
    // null, which shows a placeholder until loading finishes.
    val text by produceState<String?>(null, component.file) {
        // Both the resource read and reflow run on the IO dispatcher, keeping them off the UI
        // thread.
        value = withContext(Dispatchers.IO) {
            // A missing resource makes requireNotNull throw, and a read failure throws too.
            // runCatching turns either case into a message naming the file, so the text never
            // stays null after loading.
            runCatching {
                reflow(
                    requireNotNull(OpenSourceComponent::class.java.classLoader.getResourceAsStream(component.file))
                        .bufferedReader(Charsets.UTF_8).use { it.readText() }
                )
            }.getOrElse { "Не удалось прочитать лицензию: ${component.file}" }
        }
    }
    AlertDialog(
        onDismissRequest = onBack,
        confirmButton = { TextButton(onBack) { Text("Назад") } },
        dismissButton = {
            val open: () -> Unit = remember(uriHandler, component) {
                { runCatching { uriHandler.openUri(component.url) } }
            }
            TextButton(open) { Text("Сайт проекта") }
        },
        title = { Text(component.name) },
        text = {
            Column {
                Text(
                    "${component.license} · ${component.url.removePrefix("https://").trimEnd('/')}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The text box is capped at 360 dp high and scrolls inside itself, so long
                // licenses do not stretch the dialog.
                Surface(
                    Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .heightIn(max = 360.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.cardInset,
                ) {
                    Text(
                        text ?: "…",
                        modifier = Modifier
                            .verticalScroll(rememberScrollState())
                            .padding(12.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

// Склеивает строки абзаца, разорванные жёстким переносом, в одну строку.
// Пункты списков, линии из «-» или «=» и строки сразу под такими линиями остаются на своих строках.
fun reflow(text: String): String =
    Regex("\n[ \t]*\n").split(text.replace("\r\n", "\n")).joinToString("\n\n") { paragraph ->
        val lines = paragraph.trim('\n').lines()
        // Example trace: after splitting on blank lines, the paragraph "- x" followed by "  y"
        // gives "- x y". That is because "  y" is not a list item, is not a rule line, and does
        // not sit under one, so it is joined with a space.
        buildString {
            lines.forEachIndexed { index, raw ->
                val line = raw.trim()
                when {
                    // The first line of a paragraph is appended without a separator.
                    index == 0 -> append(line)
                    // Пункт списка начинается с новой строки.
                    listItemStart.containsMatchIn(raw) -> append('\n').append(line)
                    // Empty lines are dropped before the rule test, because all() on an empty
                    // string returns true and would otherwise treat the line as a rule. A line
                    // after an empty one still breaks, since its trimmed predecessor passes that
                    // test.
                    line.isEmpty() -> {}
                    // Линии из «-» или «=» и строки под ними не склеиваются.
                    line.all { it == '-' || it == '=' } || lines[index - 1].trim().all { it == '-' || it == '=' } -> append('\n').append(line)
                    else -> append(' ').append(line)
                }
            }
        }
    }.trim()

// Начала пунктов списка: «- пункт», «* пункт», «1. пункт»/«1) пункт», «a. пункт», «(i) пункт», «•».
private val listItemStart = Regex("""^\s*(\d+[.)]|[a-z][.)]|\([a-z0-9]+\)|[-*•])\s""")
