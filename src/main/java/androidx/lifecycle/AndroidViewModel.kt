package androidx.lifecycle

import android.app.Application

/**
 * ViewModel с доступом к объекту приложения.
 */
open class AndroidViewModel(
    private val application: Application,
) : ViewModel() {
    /**
     * T is inferred from the caller's expected type, so the cast is checked only where the result
     * is used as T.
     */
    fun <T : Application> getApplication(): T = application as T
}
