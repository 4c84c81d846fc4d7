package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.nx.most.desktop.DesktopApp

/**
 * Контекст на десктопе — контекст приложения из DesktopApp.
 */
val LocalContext: ProvidableCompositionLocal<Context> =
    staticCompositionLocalOf { DesktopApp.context }
