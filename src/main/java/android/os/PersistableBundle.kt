package android.os

import java.util.HashMap

/**
 * Минимальная замена `android.os.PersistableBundle` на ПК: хранит
 * Boolean-значения по ключу.
 */
class PersistableBundle {
    private val values = HashMap<String, Any>()
    /**
     * A repeated key overwrites the earlier value; values are never read back.
     */
    fun putBoolean(key: String, value: Boolean) { values[key] = value }
}
