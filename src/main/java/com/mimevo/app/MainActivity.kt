/*
 * Starts the app: onCreate puts a process-wide crash handler in place, then sets the Compose
 * content, MimeVoNavigation inside MaterialTheme and a Surface. The handler is chained.
 * CrashHandler keeps whichever default handler was set before it and calls that handler after
 * logging. A handler that is already of this class is left as it is.
 */
package com.mimevo.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.mimevo.app.ui.MimeVoNavigation
import com.mimevo.app.util.CrashLogger

/** The app's start: installs the crash handler, then shows the navigation under the theme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed before setContent, so a crash while the first screen is composed is already
        // logged.
        installCrashHandler()
        setContent {
            MaterialTheme {
                Surface { MimeVoNavigation() }
            }
        }
    }

    /**
     * Writes a crash log through CrashLogger, then hands on to the handler that was there before.
     */
    private fun installCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // A recreated activity finds its own handler in place and doesn't wrap it a second time.
        if (previous is CrashHandler) return
        // The application context is kept rather than the activity, because the process-wide
        // handler outlives any one activity.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(applicationContext, previous))
    }

    /** Logs an uncaught exception, then hands it on to [previous], the handler set before. */
    internal class CrashHandler(
        private val context: android.content.Context,
        private val previous: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, throwable: Throwable) {
            // A failure to log must not keep the crash from the previous handler.
            runCatching {
                CrashLogger.logCrash(
                    throwable = throwable,
                    thread = thread,
                    context = context
                )
            }
            // With no earlier handler (null), the crash is only logged.
            previous?.uncaughtException(thread, throwable)
        }
    }
}
