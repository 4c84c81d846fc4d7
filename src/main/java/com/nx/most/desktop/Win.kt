package com.nx.most.desktop

import android.util.Log
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.win32.StdCallLibrary
import java.io.File

/**
 * Windows-only helpers over JNA: title bar styling, refreshing WinINet
 * settings, elevation, and a job object for child processes.
 *
 * Native libraries that fail to load are treated as absent.
 */
object Win {
    private const val TAG = "MostWin"

    private interface Shell32Ex : StdCallLibrary {
        fun IsUserAnAdmin(): Boolean

        /** A tiny void-pointer slice of ShellExecuteW, enough for "runas". */
        fun ShellExecuteW(
            hwnd: Pointer?,
            operation: WString,
            file: WString,
            parameters: WString?,
            directory: WString?,
            show: Int,
        ): Pointer?
    }
    /**
     * The lazy load runs once; a failed load stays null and is not retried.
     */
    private val shell32: Shell32Ex? by lazy {
        if (DesktopApp.isWindows) {
            runCatching { Native.load("shell32", Shell32Ex::class.java) }.getOrNull()
        } else {
            null
        }
    }

    private interface Wininet : StdCallLibrary {
        fun InternetSetOptionW(
            handle: Pointer?,
            option: Int,
            buffer: Pointer?,
            length: Int,
        ): Boolean
    }

    private val wininet: Wininet? by lazy {
        if (DesktopApp.isWindows) {
            runCatching { Native.load("wininet", Wininet::class.java) }.getOrNull()
        } else {
            null
        }
    }

    private interface Dwmapi : StdCallLibrary {
        fun DwmSetWindowAttribute(
            hwnd: Pointer?,
            attribute: Int,
            value: IntArray,
            size: Int,
        ): Int
    }

    private val dwmapi: Dwmapi? by lazy {
        if (DesktopApp.isWindows) {
            runCatching { Native.load("dwmapi", Dwmapi::class.java) }.getOrNull()
        } else {
            null
        }
    }

    private const val DWMWA_USE_IMMERSIVE_DARK_MODE_OLD = 19
    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20

    /**
     * Switches the window's title bar between dark and light. The newer
     * attribute id is tried first, the older one if that fails.
     */
    fun darkTitleBar(window: java.awt.Window, dark: Boolean) {
        val dwm = dwmapi ?: return
        runCatching {
            // This return leaves darkTitleBar itself when the window has no native handle yet, for
            // example before it is shown.
            val hwnd = Native.getWindowPointer(window) ?: return
            val set = { attribute: Int ->
                val one = intArrayOf(if (dark) 1 else 0)
                dwm.DwmSetWindowAttribute(hwnd, attribute, one, 4)
            }
            // DwmSetWindowAttribute returns an HRESULT, where 0 is S_OK; any other value falls
            // back to the older attribute id 19.
            if (set(DWMWA_USE_IMMERSIVE_DARK_MODE) != 0) set(DWMWA_USE_IMMERSIVE_DARK_MODE_OLD)
        }
    }

    private const val DWMWA_CAPTION_COLOR = 35
    private const val DWMWA_TEXT_COLOR = 36

    /**
     * DWM wants colours as COLORREF: 0x00BBGGRR.
     */
    private fun colorRef(argb: Int): Int {
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        // Red and blue swap places and alpha is dropped, so 0xFF112233 becomes 0x00332211.
        return (b shl 16) or (g shl 8) or r
    }

    fun captionColors(window: java.awt.Window, caption: Int, text: Int) {
        val dwm = dwmapi ?: return
        runCatching {
            val hwnd = Native.getWindowPointer(window) ?: return
            fun set(attribute: Int, argb: Int) {
                dwm.DwmSetWindowAttribute(hwnd, attribute, intArrayOf(colorRef(argb)), 4)
            }
            set(DWMWA_CAPTION_COLOR, caption)
            set(DWMWA_TEXT_COLOR, text)
        }
    }

    /** Tells WinINet that its settings changed and makes it reload them. */
    fun refreshInternetSettings() {
        val inet = wininet ?: return
        runCatching {
            // Settings-changed is sent before refresh, so the refresh reloads the new values.
            inet.InternetSetOptionW(null, 39 /*SETTINGS_CHANGED*/, null, 0)
            inet.InternetSetOptionW(null, 37 /*REFRESH*/, null, 0)
        }.onFailure { Log.w(TAG, "InternetSetOption", it) }
    }

    /**
     * Whether this process already holds administrator rights.
     */
    val isAdmin: Boolean by lazy { shell32?.let { runCatching { it.IsUserAnAdmin() }.getOrDefault(false) } ?: false }

    /**
     * File name of the application executable. A launch under the legacy name
     * resolves to the current executable next to it when that file exists.
     */
    const val EXE = "T1s.exe"
    private const val LEGACY_EXE = "Most.exe"

    @Suppress("MagicNumber")
    val exePath: String? by lazy {
        // Without a known command line, as on some restricted processes, the path is null and
        // relaunchElevated returns false.
        ProcessHandle.current().info().command().orElse(null)?.let { command ->
            val exe = File(command)
            if (!DesktopApp.isWindows) {
                null
            } else {
                when {
                    // Names compare ignoring case, matching Windows file names.
                    exe.name.equals(EXE, true) -> {
                        exe.path
                    }
                    // Started under the legacy name: prefer the current
                    // executable in the same folder if it is there.
                    exe.name.equals(LEGACY_EXE, true) -> {
                        File(exe.parentFile, EXE).takeIf { it.isFile }?.path ?: exe.path
                    }
                    else -> {
                        // Any other executable name, such as a JVM launcher during development,
                        // gives null, so elevation is not attempted.
                        null
                    }
                }
            }
        }
    }

    /**
     * Relaunch ourselves with administrator rights through ShellExecuteW
     * with the "runas" verb.
     */
    @Suppress("MagicNumber")
    fun relaunchElevated(args: String): Boolean {
        // args is passed as one string and is not quoted here, so the caller must quote arguments
        // that contain spaces.
        val exe = exePath ?: return false
        // A null shell32, on other systems or when it failed to load, also gives false.
        val result =
            shell32?.ShellExecuteW(
                null,
                WString("runas"),
                WString(exe),
                WString(args),
                null,
                1,
            ) ?: return false
        // Anything above 32 is success in this API's own error scheme.
        return Pointer.nativeValue(result) > 32
    }

    private interface Kernel32Jobs : StdCallLibrary {
        fun CreateJobObjectW(attributes: Pointer?, name: WString?): Pointer?

        fun SetInformationJobObject(job: Pointer, infoClass: Int, info: Pointer, length: Int): Boolean

        fun OpenProcess(access: Int, inherit: Boolean, pid: Int): Pointer?

        fun AssignProcessToJobObject(job: Pointer, process: Pointer): Boolean

        fun CloseHandle(handle: Pointer): Boolean

        fun GetLastError(): Int
    }

    private val kernel32: Kernel32Jobs? by lazy {
        if (DesktopApp.isWindows) {
            runCatching { Native.load("kernel32", Kernel32Jobs::class.java) }.getOrNull()
        } else {
            null
        }
    }

    /**
     * A job object with kill-on-close, so processes assigned to it end when
     * this process exits.
     */
    @Suppress("MagicNumber")
    private val job: Pointer? by lazy {
        val k32 = kernel32 ?: return@lazy null
        runCatching {
            // CreateJobObjectW returning null leaves job null, and adopt then does nothing for the
            // life of the process because the lazy value is never retried.
            val handle = k32.CreateJobObjectW(null, null) ?: return@runCatching null
            // Memory is not zeroed by allocation; clear() makes every limit other than LimitFlags
            // zero.
            val info = Memory(144).apply { clear() }
            // LimitFlags = JOB_OBJECT_LIMIT_KILL_ON_JOB_CLOSE, set through
            // JobObjectExtendedLimitInformation (class 9).
            info.setInt(16, 0x00002000)
            // Offset 16 and size 144 assume the 64-bit layout of the extended limit structure; on
            // failure the handle is still kept, so adopted processes join a job that may not kill
            // them on exit.
            if (!k32.SetInformationJobObject(handle, 9, info, 144)) {
                Log.w(TAG, "SetInformationJobObject: ${k32.GetLastError()}")
            }
            handle
        }.onFailure { Log.w(TAG, "job object", it) }.getOrNull()
    }

    /** Adopt a child process. Failure is logged and otherwise ignored. */
    @Suppress("MagicNumber")
    fun adopt(process: Process) {
        val jobHandle = job ?: return
        val k32 = kernel32 ?: return
        runCatching {
            // TERMINATE | SET_QUOTA
            val handle = k32.OpenProcess(0x0001 or 0x0100, false, process.pid().toInt())
                ?: return
            try {
                if (!k32.AssignProcessToJobObject(jobHandle, handle)) {
                    Log.w(TAG, "AssignProcessToJobObject: ${k32.GetLastError()}")
                }
            } finally {
                // The job keeps its own reference to the process, so closing this handle right
                // away does not remove it from the job.
                k32.CloseHandle(handle)
            }
        }.onFailure { Log.w(TAG, "adopt", it) }
    }

}
