package android.app

import android.content.Context
import java.io.File

/**
 * Мини-мост `android.app.Application` на ПК. В связке с [Context]
 * повторяет сигнатуру: конструктор принимает `filesDir`-директорию
 * и даёт `applicationContext`.
 */
open class Application(filesDir: File) : Context(filesDir)
