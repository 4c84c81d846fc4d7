package android.content

import android.os.PersistableBundle

/**
 * Мини-мост `android.content.ClipDescription` на ПК. Свойство
 * [extras] оставлено изменяемым, чтобы вызовы
 * `description.extras = PersistableBundle()` работали без ошибок.
 */
class ClipDescription {
    /**
     * Starts as null; callers may assign a new bundle at any time.
     */
    var extras: PersistableBundle? = null
}
