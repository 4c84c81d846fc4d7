package android.content

import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.StringSelection

/**
 * Мини-мост `android.content.ClipboardManager` на ПК. Кладёт
 * произвольный текст в системный буфер обмена через `java.awt.Toolkit`
 * (без зависимости от конкретной ОС). Метод `setPrimaryClip` —
 * публичное имя из Android SDK. Ошибки доступа к буферу игнорируются.
 */
class ClipboardManager {
    fun setPrimaryClip(clip: ClipData) {
        // Any clipboard failure, such as a headless JVM with no display, is swallowed, so copying
        // silently does nothing.
        runCatching {
            val transferable = StringSelection(clip.text.toString())
            val cb: Clipboard = Toolkit.getDefaultToolkit().systemClipboard
            // The selection is also its own owner, so it is notified when another program replaces
            // the clipboard.
            cb.setContents(transferable, transferable)
        }
    }
}
