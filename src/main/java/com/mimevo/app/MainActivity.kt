package com.mimevo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.mimevo.app.ui.MimeVoNavigation
import com.mimevo.app.util.CrashLogger

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installCrashHandler()
        setContent {
            MaterialTheme {
                Surface { MimeVoNavigation() }
            }
        }
    }

    /** Writes a crash log through CrashLogger, then hands on to the handler that was there before. */
    private fun installCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous is CrashHandler) return
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(applicationContext, previous))
    }

    internal class CrashHandler(
        private val context: android.content.Context,
        private val previous: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            runCatching { CrashLogger.logCrash(throwable, thread, context) }
            previous?.uncaughtException(thread, throwable)
        }
    }
}
